/*
 * Signs a table of FileSign entries on a background thread after a fixed five-second pause, and
 * leaves a user-facing outcome in TEXTO1 and TEXTO2 for the getters. The table must be set through
 * setHtFiles before start, because firmarActuacion looks up every key FILE1 through
 * FILE<MAX_FILES>. Each non-empty entry is signed through the shared Helper. If the whole run
 * takes less than the configured TIME_SING_DATA milliseconds, the user's key store entry is
 * deleted through Helper.borrarCertificadoKS.
 */
import conf.Configuration;

import helper.FileSign;
import helper.Helper;

import java.util.Hashtable;

public class ThreadFirma extends Thread {
	private Configuration conf = new Configuration();
	private String TEXTO1 = "";
	private String TEXTO2 = "";
	/**
	 * Every key FILE1..FILE<MAX_FILES> must be present, since each lookup calls getFILE without a
	 * null check.
	 */
	private Hashtable<String, FileSign> htFiles;
	private int MAX_FILES;
	private String FORMULARIO;
	private String CI;
	private String elemento;
	private Helper h;

	public ThreadFirma(String threadName, String TEXTO1, String TEXTO2, int MAX_FILES, String FORMULARIO, String CI,
			String elemento, Helper h) {
		super(threadName);
		this.TEXTO1 = TEXTO1;
		this.TEXTO2 = TEXTO2;
		this.MAX_FILES = MAX_FILES;
		this.FORMULARIO = FORMULARIO;
		this.CI = CI;
		this.elemento = elemento;
		this.h = h;
	}

	@Override
	public void run() {
		// An interrupt during this pause skips signing entirely and only prints the trace.
		long timeOut = 5000L;
		System.out.println("timeOut: " + timeOut);

		try {
			sleep(timeOut);
			firmarActuacion(MAX_FILES, FORMULARIO, CI, elemento, h);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		System.out.println("Termina thread " + getName());
	}

	public static void main(String args[]) {
	}

	/**
	 * Returns true if at least one entry was signed OK before any failure. Failures are not thrown
	 * but turned into a message in TEXTO1.
	 */
	public boolean firmarActuacion(int _cantFiles, String _formulario, String _ci, String _elemento, Helper h) {
		String contenido, clave;
		String CAMPO_FIRMA, CAMPO_CLAVE;
		Hashtable<String, String> resultadoHT;
		boolean ret = false;
		try {
			try {
				int cantFilesVacios = 0;

				long inicioFirma = System.currentTimeMillis();
				System.out.println("inicioFirma: " + inicioFirma);

				resultadoHT = new Hashtable<String, String>();

				for (int i = 1; i <= _cantFiles; i++) {
					clave = "FILE" + i;
					contenido = htFiles.get(clave).getFILE();
					// Empty content is counted, not signed. When all _cantFiles entries are empty,
					// TEXTO1 gets MSG_ERROR_2.
					if (contenido.equals("")) {
						cantFilesVacios++;
					} else {
						CAMPO_FIRMA = _formulario + "_" + "TMP_FIRMA_" + "ARCHIVO" + "_" + i + "_STR";
						CAMPO_CLAVE = _formulario + "_" + "TMP_CLAVE_PUBLICA_STR";

						resultadoHT = h.firmar(contenido, CAMPO_FIRMA, CAMPO_CLAVE, _ci, "http://localhost:8080/ApiaExpedientes_INAU");
						htFiles.get(clave).setRESULTADO(resultadoHT.get("RESULTADO"));
						if (resultadoHT.get("RESULTADO").equals("OK")) {
							htFiles.get(clave).setCAMPO_CLAVE(resultadoHT.get(CAMPO_CLAVE));
							htFiles.get(clave).setCAMPO_FIRMA(resultadoHT.get(CAMPO_FIRMA));
							ret = true;
						} else {
							// A non-OK result stops the loop, and the catch below copies this
							// message (MSG_ERROR_1 plus the element) into TEXTO1.
							throw new Exception(conf.getParam("MSG_ERROR_1") + " " + _elemento);
						}
					}
				}
				System.out.println("cantFilesVacios: " + cantFilesVacios);
				if (cantFilesVacios == _cantFiles) {
					TEXTO1 = conf.getParam("MSG_ERROR_2");
				} else {
					if (ret) {
						long finFirma = System.currentTimeMillis();
						System.out.println("inicioFirma: " + inicioFirma);
						System.out.println("fin: " + finFirma);

						// The elapsed time covers all entries together. Example: with
						// TIME_SING_DATA 3000 and a run of 1200 ms, 1200 < 3000 takes the too-fast
						// branch.
						long tiempoFirma = finFirma - inicioFirma;
						long timeSignData = Long.parseLong(conf.getParam("TIME_SING_DATA"));
						System.out.println("Tiempo en firmar: " + tiempoFirma / 1000 + " Seg.");
						System.out.println("Tiempo en firmar: " + tiempoFirma);
						System.out.println("timeSignData: " + timeSignData);

						if (tiempoFirma < timeSignData) {
							System.out.println("----------------------------------");
							System.out.println("Ojo: Se firmo muy rapido!!!!!!!!!!");
							System.out.println("----------------------------------");
							// TEXTO1 and TEXTO2 change only when the deletion reports true.
							// Otherwise they keep their earlier values.
							boolean bl = h.borrarCertificadoKS(_ci, "http://localhost:8080/ApiaExpedientes_INAU");
							if (bl) {
								TEXTO1 = conf.getParam("MSG_ERROR_90");
								TEXTO2 = conf.getParam("MSG_ERROR_91");
							}
						} else {
							TEXTO1 = conf.getParam("MSG_OK0");
							// MSG_OK0 carries an <ELEMENTO> placeholder that is filled with the
							// element name.
							TEXTO1 = TEXTO1.replaceAll("<ELEMENTO>", _elemento);
							TEXTO2 = conf.getParam("MSG_OK1");
						}
					} else {
						TEXTO1 = conf.getParam("MSG_ERROR_3") + " " + _elemento;
					}
				}
			} catch (Exception e) {
				System.out.println("ERROR AppletFirma.firmarActuacion(): " + e.getMessage() );
				TEXTO1 = e.getMessage();
			}
		} catch (Throwable t) {
			// any other failure just returns the current result
		}
		return ret;
	}

	public Hashtable<String, FileSign> getHtFiles() {
		return htFiles;
	}

	public void setHtFiles(Hashtable<String, FileSign> htFiles) {
		this.htFiles = htFiles;
	}

	public String getTEXTO1() {
		return TEXTO1;
	}

	public String getTEXTO2() {
		return TEXTO2;
	}

}
