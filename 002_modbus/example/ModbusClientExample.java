import net.wimpi.modbus.facade.MProbeModbusClient;

/**
 * Short example of the Modbus client. Run from the folder that holds modbus_client.properties
 * (ip_address, port of the measurement server) and log/log_config.properties: it connects,
 * checks the server's status, runs a measurement with diagnostics on two recipes, prints the
 * results of both channels, then lists the filmstacks whose names hold a text.
 */
public class ModbusClientExample {

    public static void main(String[] args) {
        // address "0" and port 0: both come from modbus_client.properties
        MProbeModbusClient client = new MProbeModbusClient("0", 0);
        if (!client.connect()) {
            System.out.println("No measurement server at the address of modbus_client.properties");
            System.exit(1);
        }

        byte[] status = client.checkStatus();
        if (status == null) {
            System.out.println("No answer to the status request");
            System.exit(1);
        }
        System.out.println("Server " + client.getConnectionAddress() + ", software version "
                + new String(status, 0, 10).trim() + ", system status " + client.getSystemStatus());

        // channel one: recipe, expected thickness and integration time (ms); channel two: recipe
        client.setMeasurement(0, "WAFER-0001", "Oxide1000", 1000, (short) 40);
        client.setRecipe(1, "Nitride500");
        client.setDiagnostics(true);
        if (client.measure() == null) {
            System.out.println("The measurement failed");
            System.exit(1);
        }
        for (int channel = 0; channel < 2; channel++) {
            System.out.println("Channel " + (channel + 1) + ": thickness " + client.getThickness(channel)
                    + ", GOF " + client.getGOF(channel)
                    + ", thickness error " + client.getThicknessError(channel)
                    + ", signal level " + client.getSignalLevel(channel)
                    + ", integration time " + client.getIntegrationTime(channel));
        }
        System.out.println("System status " + client.getSystemStatus() + ", warning "
                + client.getWarning() + ", exception code " + client.getExceptionCode());

        byte[] filmstacks = client.getFilmstacksList("Si");
        System.out.println("Filmstacks holding \"Si\": "
                + ((filmstacks == null) ? "none" : new String(filmstacks)));
        client.disconnect();
    }
}
