/*
 * Stand-in for scanning a device on the network, which can't be had here: the ScanDevice task
 * records the host it was given (ScanDeviceRequest: host, network, audit token, agent scan, time).
 */
package standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

public class ScanDevice implements Task {

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		Map<?, ?> device = (Map<?, ?>) context.getUserObject();
		try (Connection con = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = con.prepareStatement("INSERT INTO \"ScanDeviceRequest\" (\"HOST\", \"NETWORKID\", \"AUDITTOKEN\", \"AGENTSCAN\", \"REQUESTTIME\") VALUES (?, ?, ?, ?, ?)")) {
			ps.setString(1, String.valueOf(device.get("WORKSTATIONNAME")));
			ps.setLong(2, Long.parseLong(String.valueOf(device.get("NETWORKID"))));
			ps.setString(3, (String) device.get("AUDIT_TOKEN"));
			ps.setBoolean(4, Boolean.TRUE.equals(device.get("ISAGENTSCAN")));
			ps.setLong(5, System.currentTimeMillis());
			ps.executeUpdate();
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (Exception e) {
			throw new TaskExecutionException(e.getMessage());
		}
	}

	@Override
	public void stopTask() {
	}
}
