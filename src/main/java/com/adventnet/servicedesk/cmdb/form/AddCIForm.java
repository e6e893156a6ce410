package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The form of a CI's add page, which the forms of other records' add pages build on.
 */
public class AddCIForm extends ActionForm {
}
