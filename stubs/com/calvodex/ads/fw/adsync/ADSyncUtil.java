/*
 * Stand-in for the maker's Active Directory sync framework. It searches the directory server of
 * each domain in DomainInfo (its LDAPURL, BASEDN, and BINDDN/PASSWORD where given) over JNDI. A sync
 * lists the domain's users (objectClass user, objectCategory person; a delta sync only those
 * created or modified since the domain's last sync) and hands them to the program's handler of
 * synced users, which the framework loads by name. Groups are not configured here, so the type
 * "user_fromgroup" brings no users.
 */
package com.calvodex.ads.fw.adsync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import com.adventnet.db.api.RelationalAPI;

public final class ADSyncUtil {

	private static final Logger LOGGER = Logger.getLogger(ADSyncUtil.class.getName());
	/** The program's handler of synced users: syncUsers(String domain, Long domainId, List<Properties> users). */
	private static final String HANDLER = "com.adventnet.servicedesk.setup.util.ADUtil";
	private static final ExecutorService SYNC = Executors.newSingleThreadExecutor();
	private static final Map<String, Date> LAST_SYNC = new ConcurrentHashMap<>();
	private static volatile Future<?> fullSync;
	private static volatile Future<?> deltaSync;

	private ADSyncUtil() {
	}

	/** The first object that the filter finds in the domain; null where none; ERROR_MESSAGE where the search failed. */
	public static Properties getObjectUsingSearchString(String domain, String ldapFilter, ArrayList<String> attributes) {
		try {
			List<Properties> found = getObjectsUsingSearchString(domain, ldapFilter, attributes);
			return found.isEmpty() ? null : found.get(0);
		} catch (Exception e) {
			Properties error = new Properties();
			error.put("ERROR_MESSAGE", String.valueOf(e));
			return error;
		}
	}

	/**
	 * The objects that the filter finds under the domain's base DN, each the attributes asked for
	 * (all where none are), as lists of their values, and distinguishedName.
	 */
	public static List<Properties> getObjectsUsingSearchString(String domain, String ldapFilter, List<String> attributes) throws Exception {
		String[] settings = domainSettings(domain);
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, settings[0]);
		if (settings[2] != null) {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, settings[2]);
			env.put(Context.SECURITY_CREDENTIALS, settings[3] == null ? "" : settings[3]);
		}
		InitialDirContext ctx = new InitialDirContext(env);
		try {
			SearchControls controls = new SearchControls();
			controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			controls.setReturningAttributes(attributes == null || attributes.isEmpty() ? null : attributes.toArray(new String[0]));
			List<Properties> objects = new ArrayList<>();
			NamingEnumeration<SearchResult> results = ctx.search(settings[1], ldapFilter, controls);
			while (results.hasMore()) {
				SearchResult result = results.next();
				Properties object = new Properties();
				NamingEnumeration<? extends Attribute> attrs = result.getAttributes().getAll();
				while (attrs.hasMore()) {
					Attribute attr = attrs.next();
					List<String> values = new ArrayList<>();
					for (int i = 0; i < attr.size(); i++) {
						values.add(String.valueOf(attr.get(i)));
					}
					object.put(attr.getID(), values);
				}
				object.put("distinguishedName", List.of(result.getNameInNamespace()));
				objects.add(object);
			}
			return objects;
		} finally {
			ctx.close();
		}
	}

	/** Syncs the users of every domain (full: all of them), in the background. */
	public static synchronized void synchronizeDomains(boolean full, String[] types) {
		Future<?> sync = SYNC.submit(() -> {
			if (!java.util.Arrays.asList(types).contains("user")) {
				return null;
			}
			for (Object[] domain : domains()) {
				try {
					Date since = full ? null : LAST_SYNC.get((String) domain[1]);
					Date now = new Date();
					String filter = "(&(objectClass=user)(objectCategory=person)"
							+ (since == null ? "" : "(|(createTimestamp>=" + time(since) + ")(modifyTimestamp>=" + time(since) + "))") + ")";
					List<Properties> users = getObjectsUsingSearchString((String) domain[1], filter, null);
					Class.forName(HANDLER).getMethod("syncUsers", String.class, Long.class, List.class)
							.invoke(Class.forName(HANDLER).getMethod("getInstance").invoke(null), domain[1], domain[0], users);
					LAST_SYNC.put((String) domain[1], now);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "The sync of " + domain[1] + " failed", e);
				}
			}
			return null;
		});
		if (full) {
			fullSync = sync;
		} else {
			deltaSync = sync;
		}
	}

	public static void waitForFullSyncCompletion() throws Exception {
		if (fullSync != null) {
			fullSync.get();
		}
	}

	public static void waitForDeltaSyncCompletion() throws Exception {
		if (deltaSync != null) {
			deltaSync.get();
		}
	}

	private static String time(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	/** The domains: id and name. */
	private static List<Object[]> domains() throws Exception {
		List<Object[]> domains = new ArrayList<>();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				ResultSet rs = con.createStatement().executeQuery("SELECT \"DOMAINID\", \"DOMAINNAME\" FROM \"DomainInfo\" WHERE \"LDAPURL\" IS NOT NULL")) {
			while (rs.next()) {
				domains.add(new Object[] { rs.getLong(1), rs.getString(2) });
			}
		}
		return domains;
	}

	/** The domain's LDAP URL, base DN, bind DN and password. */
	private static String[] domainSettings(String domain) throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("SELECT \"LDAPURL\", \"BASEDN\", \"BINDDN\", \"PASSWORD\" FROM \"DomainInfo\" WHERE LOWER(\"DOMAINNAME\") = LOWER(?)")) {
			ps.setString(1, domain);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalArgumentException("No such domain: " + domain);
				}
				return new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) };
			}
		}
	}
}
