package com.calvodex.servicedesk.mvc;

/**
 * The form bean of an action: the dispatcher makes it and sets its properties (by their setters)
 * from the request's parameters before the action runs.
 */
public class ActionForm {
}
