/*
 * Keeps process-wide static state about a UEM server: whether it is configured and reachable, its
 * build numbers, product name, editions and latest DCConnectionStatus. notifyUEMServiceUp and the
 * two notifyUEMServiceDown overloads switch this state between reachable and unreachable, and add
 * a system log entry through AssetUtil when they do. setIsConfigured(false) clears most of it, and
 * setUEMCompatibility passes a compatible result on to DCBundlingUtil.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UEMMetaDataUtil {
    private static Logger logger = Logger.getLogger(UEMMetaDataUtil.class.getName());
    /**
     * Before any call, the server counts as compatible but not configured or reachable.
     */
    private static boolean isConfigured = false;
    private static boolean isReachable = false;
    private static boolean isCompatible = true;
    private static int buildNumber = 0;
    private static int compatibleBuildNumber = 0;
    private static String productName = "UEM Product";// No I18N
    public static String productEdition = null;
    public static String licenseEdition = null;
    private static DCConnectionStatus dcConnectionStatus = null;
    public static boolean isToolsAddonAvailable = false;

    /**
     * Each constant pairs a boolean flag with a message key; the flag is true for the running, SSL
     * handshake and API key cases and false for the rest.
     */
    public enum DCConnectionStatus {

        DC_CONFIGURED_AND_RUNNING(true, "sdp.dc.deployment.success"),
        DC_NOT_RUNNING(false, "sdp.dc.header.dcdown.admin"),
        DC_SSL_HANDSHAKE_NOT_ESTABLISHED(true, "sdp.uem.sslhandshake.failed"),
        DC_INVALID_APIKEY(true, "sdp.uem.apikey.invalid"),
        DC_INVALID_PROTOCOL(false, "sdp.uem.protocol.invalid"),
        DC_INVALID_PKIX_PATH(false, "sdp.uem.pkix.path.invalid");

        public boolean status;
        public String message;

        DCConnectionStatus(boolean status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    public static boolean getIsReachable() {
        return isReachable;
    }

    public static void setIsConfigured(boolean isConfigured) {
        UEMMetaDataUtil.isConfigured = isConfigured;
        // Only unconfiguring resets state: compatibleBuildNumber, isCompatible and
        // dcConnectionStatus keep their values, and passing true changes nothing but the flag.
        if (!isConfigured) {
            isReachable = false;
            buildNumber = 0;
            productName = "UEM Product";// No I18N
            productEdition = null;
            licenseEdition = null;
        }
    }

    public static int getCompatibleBuildNumber() {
        return compatibleBuildNumber;
    }

    public static void setCompatibleBuildNumber(int compatibleBuildNumber) {
        UEMMetaDataUtil.compatibleBuildNumber = compatibleBuildNumber;
    }

    public static int getBuildNumber() {
        return buildNumber;
    }

    public static void setBuildNumber(int buildNumber) {
        UEMMetaDataUtil.buildNumber = buildNumber;
    }

    public static void setUEMCompatibility(boolean compatibility) {
        isCompatible = compatibility;
        // Passing false changes isCompatible alone and leaves the DC status as it was.
        if (isCompatible) {
            DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLED);
        }
    }

    public static boolean isUEMCompatible() {
        return isCompatible;
    }


    public static void setProductEdition (String productEdition) {
        UEMMetaDataUtil.productEdition = productEdition;
    }



    public static String getProductName() {
        return productName;
    }

    public static void setProductName(String productName) {

        // Names outside this list are ignored and the previous name is kept, e.g.
        // setProductName("Other") leaves "UEM Product"; a null argument throws
        // NullPointerException at the first equals.
        if (productName.equals("Endpoint Central") || productName.equals("Patch Manager Plus") || productName.equals("Remote Access Plus") || productName.equals("Application Control Plus") || productName.equals("Vulnerability Manager Plus") || productName.equals("Device Control Plus") || productName.equals("UEM Product")) { //No I18N
            UEMMetaDataUtil.productName = productName;
        }
    }

    public static void notifyUEMServiceDown(boolean check) {
        // Only a running status is downgraded to DC_NOT_RUNNING; a more specific status such as
        // DC_INVALID_APIKEY is passed on unchanged.
        if (getDcConnectionStatus() == DCConnectionStatus.DC_CONFIGURED_AND_RUNNING) {
            setDcConnectionStatus(DCConnectionStatus.DC_NOT_RUNNING);
        }
        notifyUEMServiceDown(check, getDcConnectionStatus());
    }

    public static void notifyUEMServiceDown(boolean testConnection, DCConnectionStatus status) {
        // If a test is requested while reachable, a successful testDCConnection returns early with
        // all state untouched; if it throws, the exception is logged and the server is marked
        // down.
        if (testConnection && isReachable) { {
        		try{
        			DCBundlingUtil.getInstance().testDCConnection();
        			return;
        		}
        		catch (Exception e) {
        			logger.log(Level.INFO, "Exception while testing connection : "+e.getMessage());
        		}
        		
        	}
            

        }
        // Every call that does not return early gets here, so the down log entry is written again
        // even when the server was already unreachable.
        isReachable = false;
        setDcConnectionStatus(status);

        try {
            AssetUtil.getInstance().addErrorLog(productName + " serve is down", "Inventory", "");
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Error in updating dc server up to systemlog");
        }
    }


    public static void notifyUEMServiceUp() {
        isConfigured = true;
        setDcConnectionStatus(DCConnectionStatus.DC_CONFIGURED_AND_RUNNING);
        // Only the first call after the server was unreachable runs the startup sync and writes
        // the up log entry.
        if (!isReachable) {
            // Set before the try, so if handleDCSyncForStartUp throws, the server still counts as
            // reachable and the up log entry is skipped.
            isReachable = true;
            try {
            	DCBundlingUtil.getInstance().handleDCSyncForStartUp();
                AssetUtil.getInstance().addErrorLog(productName + " serve is up", "Inventory", "");
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Error in updating dc server up to systemlog");
            }

        }
    }


    public static boolean getIsConfigured() {
        return isConfigured;
    }

    public static void setDcConnectionStatus(DCConnectionStatus status) {
        dcConnectionStatus = status;
    }

    public static DCConnectionStatus getDcConnectionStatus() {
        return dcConnectionStatus;
    }

}
