package com.gallato.broker;

/*
 * Stand-in for the broker, the upstream live source of the data server: another program of the back
 * end, not in this tree. It runs the project's own live data server on the given port and socket
 * type and sends what it reads from standard input, one value a line:
 *     EVENT_UUID RACE_UUID|- TYPE HEX_VALUE
 * TYPE is a DataTypes number (decimal or 0x...), HEX_VALUE the value's bytes in hex.
 */

import com.gallato.asio.lib.api.Asio;
import com.gallato.asio.lib.api.IOService;
import com.gallato.data.lib.api.dataserver.TypeDescriptor;
import com.gallato.dataflow.lib.api.live.server.ILiveDataServer;
import com.gallato.dataflow.lib.prov.live.tcp.server.asio.LiveDataServerTCPASIO;
import com.gallato.dataflow.lib.prov.live.tcp.simple.LiveDataServerTCP;
import com.gallato.dataflow.lib.spi.authentication.AllowAllPermissionsProvider;
import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.programparameters.GallaToDefaults;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HexFormat;
import java.util.UUID;

public class BrokerStandIn {

	private static final Logger logger = Logger.getLogger(BrokerStandIn.class);

	/** Arguments: [port [socket type]]; the defaults are the broker's port and the asio stack. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : GallaToDefaults.Broker_LiveDataServer_port;
		ILiveDataServer server;
		if (args.length > 1 && args[1].equals("simple")) {
			server = new LiveDataServerTCP("Broker", port, 1);
		} else {
			IOService service = new IOService();
			server = new LiveDataServerTCPASIO(service, new AllowAllPermissionsProvider(), port, "Broker", Integer.MAX_VALUE,
					GallaToDefaults.LiveDataServerTCP_clientWriteQueueLimit_Broker);
			Asio.keepRunning(service);
			new Thread(() -> Asio.runIOService(service, logger), "Broker IO").start();
		}
		server.setConnectionStatus(true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] f = line.trim().split("\\s+");
			try {
				UUID event = UUID.fromString(f[0]);
				int type = Integer.decode(f[2]);
				TypeDescriptor descriptor = f[1].equals("-") ? new TypeDescriptor(event, type)
						: new TypeDescriptor(event, UUID.fromString(f[1]), type);
				server.send(descriptor, HexFormat.of().parseHex(f[3]));
				logger.info("Sent " + descriptor + ": " + f[3]);
			} catch (RuntimeException e) {
				logger.error("Expected EVENT_UUID RACE_UUID|- TYPE HEX_VALUE, not '" + line + "': " + e);
			}
		}
	}
}
