package com.calvodex.servicedesk.security;

/**
 * Names made safe to join into a path; values that the web client sends encrypted with the
 * server's RSA key, decrypted with its private key (kept at the server home, security/rsa.key,
 * made on first use).
 */
public class SecurityUtil {

	private static final SecurityUtil INSTANCE = new SecurityUtil();

	public static SecurityUtil getInstance() {
		return INSTANCE;
	}

	/** The text of a value encrypted (RSA, PKCS#1 padding) with the server's public key, given in base64. */
	public String decryptDataWithRSA(String encrypted) throws Exception {
		javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(javax.crypto.Cipher.DECRYPT_MODE, rsaKeyPair().getPrivate());
		return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted)), java.nio.charset.StandardCharsets.UTF_8);
	}

	private synchronized java.security.KeyPair rsaKeyPair() throws Exception {
		java.io.File file = new java.io.File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir() + "security/rsa.key");
		if (!file.exists()) {
			java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			file.getParentFile().mkdirs();
			try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(file))) {
				out.writeObject(generator.generateKeyPair());
			}
		}
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(file))) {
			return (java.security.KeyPair) in.readObject();
		}
	}

	/** The name with no "..", "/" or "\\" left in it. */
	/** Logs a command that an outside server made this program run. */
	public static void logRemoteCommand(String command, String details) {
		java.util.logging.Logger.getLogger(SecurityUtil.class.getName()).log(java.util.logging.Level.INFO, "Remote command: {0} {1}", new Object[] { command, details });
	}

	/** The host name without the characters that would change a URL (scheme, path, query, user and port separators). */
	public String removeURLCharacters(String host) {
		return host == null ? null : host.replaceAll("[/:?#@\\\\\\s]", "");
	}

	/** The text for a log, masked: its first character, then one * a character. */
	public String getMaskedContent(String text) {
		return text == null || text.isEmpty() ? text : text.charAt(0) + "*".repeat(text.length() - 1);
	}

	public String removeDirectoryTraversalChars(String name) {
		String safe = name;
		for (String part : new String[] { "..", "/", "\\" }) {
			safe = safe.replace(part, "");
		}
		return safe;
	}
}
