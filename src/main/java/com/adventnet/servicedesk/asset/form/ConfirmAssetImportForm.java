package com.adventnet.servicedesk.asset.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The base of the forms of the asset import wizard's confirm step.
 */
public class ConfirmAssetImportForm extends ActionForm {
}
