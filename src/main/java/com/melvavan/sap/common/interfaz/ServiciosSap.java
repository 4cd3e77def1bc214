/*
 * Contract for a balance query that takes a TCInfo carrying the bank code and returns a
 * MetricaInfo.
 */
package com.melvavan.sap.common.interfaz;

import com.melvavan.sap.common.bean.MetricaInfo;
import com.melvavan.sap.common.bean.TCInfo;

public interface ServiciosSap {
	public MetricaInfo consultarSaldo(TCInfo tcInfo);

}
