/*
 * Answers balance queries by building a SapCall for each request and returning its metric for the
 * given client, or null after logging any exception.
 */
package com.melvavan.sap.socket;

import com.melvavan.sap.SapCall;
import com.melvavan.sap.common.Constantes;
import com.melvavan.sap.common.bean.LoginInfo;
import com.melvavan.sap.common.bean.MetricaInfo;
import com.melvavan.sap.common.bean.TCInfo;
import com.melvavan.sap.common.interfaz.ServiciosSap;

import org.apache.log4j.Logger;

public class ServicioSapImplement implements ServiciosSap, Constantes {

    private final static Logger logger = Logger.getLogger(ServicioSapImplement.class);


    public ServicioSapImplement() {
    }


    @Override
    public MetricaInfo consultarSaldo(TCInfo cliente) {
        MetricaInfo resp = null;
        SapCall sapCall = null;
        try {

            // A new SapCall is built on every call and none is kept in a field.
            sapCall = new SapCall(new LoginInfo("", "", "", "", "", ""));

            resp = sapCall.obtenerMetrica(cliente);
        } catch (Exception e) {
            logger.error(e);
        }
        // Still null if construction or the lookup threw, so callers must handle null.
        return resp;
    }


}
