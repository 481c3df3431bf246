// Stand-in for the OPPO game center SDK (sign-in and billing service): a role to report.
package com.nearme.game.sdk.common.model.biz;

/**
 * Holds a role with no getters, so its fields are read back only through toString, which
 * doReportUserGameInfoData logs.
 */
public class ReportUserGameInfoParam {
    private final String serverId;
    private final String roleName;
    private final int roleLevel;
    private final String vipLevel;
    private final String guild;
    private final String serverName;
    private final Integer newRole;

    public ReportUserGameInfoParam(String serverId, String roleName, int roleLevel, String vipLevel,
                                   String guild, String serverName, Integer newRole) {
        this.serverId = serverId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.vipLevel = vipLevel;
        this.guild = guild;
        this.serverName = serverName;
        this.newRole = newRole;
    }

    @Override
    public String toString() {
        return "server=" + serverId + " role=" + roleName + " level=" + roleLevel + " vip=" + vipLevel
                + " guild=" + guild + " serverName=" + serverName + " newRole=" + newRole;
    }
}
