package com.melvavan.sap.socket;

import com.melvavan.sap.SapCall;
import com.melvavan.sap.common.Constantes;
import com.melvavan.sap.common.bean.MetricaInfo;
import com.melvavan.sap.common.bean.TCInfo;
import com.melvavan.sap.common.interfaz.ServiciosSap;

import org.apache.log4j.Logger;

public class ServicioSapImplement implements ServiciosSap, Constantes{

	 private static final Logger logger = Logger.getLogger(ServicioSapImplement.class);
		

	@Override
	public MetricaInfo consultarSaldo(TCInfo cliente) {
		// Stays null unless obtenerMetrica returns normally.
		MetricaInfo resp=null;
		
		try {
			
			SapCall pio = new SapCall();
			
			// Any exception from the call is logged and swallowed, so callers get null and must
			// check for it.
			resp=pio.obtenerMetrica(cliente);
			
			
			
		}catch(Exception e){
			logger.error(e);
		}
		
		return resp;
	}

}
