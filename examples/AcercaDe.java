import com.sap.conn.jco.util.AboutDialog;

/**
 * Example: the connector's version dialog with one section of the caller's own.
 * Run: java -cp target/sap-metricas-1.0.jar examples/AcercaDe.java [-stdout]
 */
public class AcercaDe {

	public static void main(String[] args) {
		AboutDialog about = new AboutDialog("Poller de metricas");
		AboutDialog.Section section = new AboutDialog.Section("Poller");
		section.addEntry("Destino", "GeneradorMetricas");
		section.addEntry("Trama", "R6");
		about.addSection(section);
		// The caller's section is added before show, so it appears in the same dialog as the
		// connector's own sections.
		about.show(args);
	}
}
