/*
 * Task-engine job that runs the software metering calculation through the
 * SoftwareMeteringCalculatorUtil singleton. executeTask calculates only on a non-remote server
 * with the Assets module enabled, and otherwise just logs.
 */
package com.calvodex.servicedesk.software.metering;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.software.util.SoftwareMeteringCalculatorUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SoftwareMeteringCalculationTask implements Task {

	private static final Logger LOGGER = Logger.getLogger(SoftwareMeteringCalculationTask.class.getName());
	@Override
	public void executeTask(TaskContext info) {
		LOGGER.log(Level.INFO, "SoftwareMeteringCalculationTask Task Started");
		try {
			// Both checks must pass. When Assets is disabled on a local server, the else branch
			// still logs the remote-server message.
			if(!AssetUtil.isRemote && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
				SoftwareMeteringCalculatorUtil.getInstance().calculateSoftwareMetering();
			} else {
				LOGGER.log(Level.INFO, "AE server is a Remote server");
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured during SoftwareMetering calculation");
			e.printStackTrace();
		}
	}

	@Override
	public void stopTask() {

	}
}
