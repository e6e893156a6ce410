package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The form that the admin setup pages' forms build on.
 */
public class SetUpCommonForm extends ActionForm {
}
