/*
 * Stand-in for the platform's permission service, answered from rules the caller sets (setPermOrgs,
 * setDataRule): a user without an org rule is permitted every org; without a data rule no rule filters.
 */
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.StandIns;

public class PermissionServiceHelper {

    /** Rule (stand-in): the only orgs the user is permitted. */
    public static void setPermOrgs(long userId, List<Long> orgIds) {
        StandIns.<Long, List<Long>>map("permission.orgs").put(userId, orgIds);
    }

    /** Rule (stand-in): the user's data rule on an entity. */
    public static void setDataRule(long userId, String entityNum, QFilter rule) {
        StandIns.<String, QFilter>map("permission.datarules").put(userId + "/" + entityNum, rule);
    }

    /**
     * Only userId counts here; view type, app, entity, permission item and mustQuery are ignored,
     * whereas the platform's answer depends on them.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
            String permItemId, boolean mustQuery) {
        List<Long> orgIds = StandIns.<Long, List<Long>>map("permission.orgs").get(userId);
        return new HasPermOrgResult(orgIds == null, orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds));
    }

    /** The user's data rule on the entity, or null when none is set. */
    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        return StandIns.<String, QFilter>map("permission.datarules").get(userId + "/" + entityNum);
    }
}
