/*
 * Holds SQL text fixed at class load; the trust update splices DtekUtils.getKnownPackagesJson()
 * directly into an IN list.
 */
package com.garrobex.privacydashboard.content;

import com.garrobex.privacydashboard.DtekUtils;

public interface SqlStatements {

    interface TrustedPackagesSql {
        String trustUpdateSql = "UPDATE packages" +
                " SET packages_packageTrusted=1" +
                " WHERE packages_packageName IN (" + DtekUtils.getKnownPackagesJson() + ")";
    }
}
