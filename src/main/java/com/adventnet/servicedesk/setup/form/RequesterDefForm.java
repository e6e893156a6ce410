package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The form of a requester's add and edit page, which the technician's form builds on.
 */
public class RequesterDefForm extends ActionForm {
}
