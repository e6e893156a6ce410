package com.calvodex.sdpod.v3api.integrations;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Integrations with outside services: the webhooks (service actions) that rules may call, and the
 * secrets they use, stored encrypted (AES-GCM with the install's key, kept at the server home,
 * security/integration.key, made on first use).
 */
public class IntegrationUtil {

	private static final IntegrationUtil INSTANCE = new IntegrationUtil();

	public static IntegrationUtil getInstance() {
		return INSTANCE;
	}

	/** The value encrypted: base64 of the random nonce and the cipher text. */
	public String getEncryptedValue(String value) throws Exception {
		byte[] nonce = new byte[12];
		new java.security.SecureRandom().nextBytes(nonce);
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key(), "AES"), new javax.crypto.spec.GCMParameterSpec(128, nonce));
		byte[] text = cipher.doFinal(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		byte[] all = new byte[nonce.length + text.length];
		System.arraycopy(nonce, 0, all, 0, nonce.length);
		System.arraycopy(text, 0, all, nonce.length, text.length);
		return java.util.Base64.getEncoder().encodeToString(all);
	}

	private synchronized byte[] key() throws java.io.IOException {
		java.nio.file.Path file = java.nio.file.Paths.get(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir(), "security", "integration.key");
		if (!java.nio.file.Files.exists(file)) {
			byte[] key = new byte[32];
			new java.security.SecureRandom().nextBytes(key);
			java.nio.file.Files.createDirectories(file.getParent());
			java.nio.file.Files.write(file, key);
		}
		return java.nio.file.Files.readAllBytes(file);
	}

	/** The service's action of the authentication type: {action: {id, request_configs: {request_params, auth_details}}}. */
	public JSONObject getActionFromIntegrationServicesDetails(String serviceName, String authType) throws Exception {
		com.adventnet.persistence.Row action = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("IntegrationServiceAction",
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("IntegrationService", "NAME"), serviceName, 0)
						.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("IntegrationServiceAction", "AUTHTYPE"), authType, 0)))
				.getFirstRow("IntegrationServiceAction");
		return new JSONObject().put("action", new JSONObject().put("id", action.getLong("ACTIONID")).put("request_configs", new JSONObject(action.getString("REQUESTCONFIGS"))));
	}

	/** The id of the service of the name; null where there is none. */
	public Long getServiceID(String serviceName) throws Exception {
		return (Long) com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("IntegrationService",
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("IntegrationService", "NAME"), serviceName, 0))
				.getFirstValue("IntegrationService", "SERVICEID");
	}

	/** Saves the service ({name, actions: [{id, request_configs}]}): the request settings of each of its actions. */
	public void saveServiceDetails(JSONObject service, Long serviceId) throws Exception {
		org.json.JSONArray actions = service.getJSONArray("actions");
		for (int i = 0; i < actions.length(); i++) {
			JSONObject given = actions.getJSONObject(i);
			com.adventnet.persistence.DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("IntegrationServiceAction",
					new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("IntegrationServiceAction", "ACTIONID"), given.getLong("id"), 0)
							.and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("IntegrationServiceAction", "SERVICEID"), serviceId, 0)));
			com.adventnet.persistence.Row row = dobj.getFirstRow("IntegrationServiceAction");
			if (row == null) {
				throw new SDPAPIException(4008, "actions");
			}
			row.set("REQUESTCONFIGS", given.getJSONObject("request_configs").toString());
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dobj);
		}
	}

	/** The webhook of the id, with its module. This program keeps no webhooks, so there is no such one (4001 "webhook"). */
	public JSONObject getServiceAction(Long webhookId) throws SDPAPIException {
		throw new SDPAPIException(4001, "webhook");
	}
}
