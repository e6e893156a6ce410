/*
 * Checks a contact-collection submission before the default processing runs. Demo builds are
 * refused outright. Then the phone, country, state, organization and email fields are checked in
 * turn, and every address in the comma-separated email list must belong to an org admin user.
 * Country and state ids must also appear in the lists of available countries and US states, and
 * the first failing check throws an SDPAPIException with code 4001.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContactCollectionValidator extends DefaultEntityValidator {

	private static Logger logger = Logger.getLogger(ContactCollectionValidator.class.getName());

	public ContactCollectionValidator(final Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(final EntityBeanObject oldBean, final EntityBeanObject newBean) throws Exception {
		APIContext.getAPIRequest();

		logger.log(Level.FINE, "validateAndPreProcess : oldBean:{0}", oldBean);
		logger.log(Level.FINE, "validateAndPreProcess : newBean:{0}", newBean);

		String message = "error";
		String email_id = "";
		String phone_number = "";
		Long country = null;
		Long state = null;
		String organization = "";
		String countryStr = "";

		// Email and organization are read with getString, so both must be present on the bean.
		email_id = newBean.getString("email_id");
		organization = newBean.getString("organization");

		if (SDDataManager.getInstance().isDemoBuild()) {
			logger.log(Level.SEVERE, "this feature is not available for demo setup");
			throw new SDPAPIException("sdp.demo.errormsg", 4001);
		}

		// Phone is optional; when present it must be non-empty and pass the length check.
		if (newBean.has("phone_number") && !newBean.isNull("phone_number")) {
			phone_number = newBean.getString("phone_number");
			if (phone_number.isEmpty() || !this.isValidPhoneNumber(phone_number)) {
				throw new SDPAPIException("contact.collection.phone.valid", 4001);
			}
		}

		// Country is required and is turned into its name, which drives the state rules.
		country = newBean.getLong("country");
		countryStr = ServiceDeskUtil.getInstance().getCountryName(country);

		if (newBean.has("state") && !newBean.isNull("state")) {
			state = newBean.getLong("state");
			// A state is accepted only for the United States, and for that country it is required.
			if (!"United States".equals(countryStr)) {
				throw new SDPAPIException("contact.collection.country.security", 4001);
			}
		}

		if ("United States".equals(countryStr) && state == null) {
			throw new SDPAPIException("contact.collection.state.valid", 4001);
		}

		if (organization.isEmpty()) {
			throw new SDPAPIException("contact.collection.organization.valid", 4001);
		}

		if (email_id.trim().isEmpty()) {
			throw new SDPAPIException("contact.collection.emailid.valid", 4001);
		}

		// Admin emails are lowercased once so the comparison below ignores case.
		Iterator emailidIter = MDHUsers.getInstance().getSDOrgAdminUsersEmail();

		ArrayList<String> emailIdList = new ArrayList<>();
		emailidIter.forEachRemaining(element -> emailIdList.add(((String) element).toLowerCase()));

		boolean isValidEmail = true;
		String[] emailArray = email_id.split(",");
		for(int iter=0; iter<emailArray.length; iter++)
		{
			if(!emailIdList.contains(emailArray[iter].trim().toLowerCase()))
			{
				isValidEmail = false;
				break;
			}
		}

		if(isValidEmail)
			message = "success";


		if ("success".equals(message)) {


			HashMap<Long, String> countryMap = ServiceDeskUtil.getInstance().getAvailableCountry();
			// The country id must be one of the ids in the available-country map, not just any id
			// that resolved to a name above.
			if(countryMap.containsKey(country))
				message="success";
			else
				message="error";

			if ("success".equals(message)) {
				// A state checked earlier is now also matched against the map of available US
				// states.
				if (newBean.has("state") && !newBean.isNull("state")) {
					HashMap<Long, String> stateMap = ServiceDeskUtil.getInstance().getAvailableStateforUS();
					if(stateMap.containsKey(state))
						message="success";
					else
						message="error";
				}

				if("success".equals(message))
				{
					// The default validation and preprocessing run only after every
					// contact-collection check has passed.
					super.validateAndPreProcess(oldBean, newBean);
				}else
				{
					throw new SDPAPIException("contact.collection.state.security", 4001);
				}

			}else{
				throw new SDPAPIException("contact.collection.country.security", 4001);
			}
		}else
		{
			throw new SDPAPIException("sdp.mail.provide.valild.email", 4001);
		}
	}

	private boolean isValidPhoneNumber(String phoneNumber)
	{
		// Only the trimmed length is tested, with 10 as the minimum: "  12345 " has length 5 and
		// fails, while any ten or more characters pass, digits or not.
		phoneNumber = phoneNumber.trim();

		if(phoneNumber.length() < 10)
			return false;

		return true;

	}

}
