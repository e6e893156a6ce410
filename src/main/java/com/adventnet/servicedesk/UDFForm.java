package com.adventnet.servicedesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The base of the forms whose records carry user-defined fields.
 */
public class UDFForm extends ActionForm {
}
