/*
 * Mutable holder for one file to sign: its content as passed to Helper.firmar, its name, and,
 * after signing, the result code plus the signature and public key text returned for it. Every
 * field starts as an empty string, which the signing loops treat as no file.
 */
package helper;

public class FileSign {
	private String FILE = "";
	private String FILE_NAME = "";
	private String RESULTADO = "";
	private String CAMPO_FIRMA = "";
	private String CAMPO_CLAVE = "";
	

	public String getFILE() {
		return FILE;
	}
	public void setFILE(String file) {
		FILE = file;
	}
	public String getRESULTADO() {
		return RESULTADO;
	}
	public void setRESULTADO(String rESULTADO) {
		RESULTADO = rESULTADO;
	}
	public String getCAMPO_FIRMA() {
		return CAMPO_FIRMA;
	}
	public void setCAMPO_FIRMA(String cAMPOFIRMA) {
		CAMPO_FIRMA = cAMPOFIRMA;
	}
	public String getCAMPO_CLAVE() {
		return CAMPO_CLAVE;
	}
	public void setCAMPO_CLAVE(String cAMPOCLAVE) {
		CAMPO_CLAVE = cAMPOCLAVE;
	}
	public String getFILE_NAME() {
		return FILE_NAME;
	}
	public void setFILE_NAME(String nAME) {
		FILE_NAME = nAME;
	}

}
