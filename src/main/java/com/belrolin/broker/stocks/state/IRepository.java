/*
 * Declares the repository state type as an IRogNode graph node, adding no members of its own.
 */
package com.belrolin.broker.stocks.state;

import com.neeve.adm.runtime.annotations.AdmGenerated;

@AdmGenerated(compatLevel="5.0.0", admVersion = "nvx-rumi-adm v4.0 (build 630)", date = "6/29/26, 6:02 AM", buildInfo = "belrolin-broker-stocks-2.0.27 (Rumi ADM Maven Plugin)")
public interface IRepository extends com.neeve.rog.IRogNode
{
}
