/*
 * Checks the collaborator side of the review groups of activity 1001. It covers notices to
 * collaborators added to or dropped from group 2001 through the three sendMsgNotifyCollaborator
 * forms, and work info taken from a person's primary employment record. It also covers the
 * activity's collaborator count, business-data records, and snapshots that pin organisation,
 * position and job references to the version in force. In the seed, user 1 is the administrator,
 * group 2001 has active collaborators 1, 2 and 4, and group 2002 has 1 and 3 active and 5
 * inactive.
 */
package kd.tdc.oatr.bussiness.domain.collaborator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.Json;
import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectSnapshotService;
import kd.tdc.oatr.bussiness.domain.vid.UpdateVidDto;
import kd.tdc.oatr.bussiness.domain.vid.VidPropType;
import kd.tdc.oatr.bussiness.domain.vid.service.UpdateHistoryVidService;

/** Collaborator notices, work info, counts, business data and history-version snapshots. */
class CollaboratorJobsTest {

    private final ReviewActivityApplicationService app = ServiceFactory.getService(ReviewActivityApplicationService.class);
    private final ReviewCollaboratorService collaborators = ServiceFactory.getService(ReviewCollaboratorService.class);

    @BeforeEach
    void reset() {
        Store.reset();
        Json.load("{\"bos_user\": [{\"id\": 1, \"name\": \"administrator\"}], \"oatr_reviewactivity\": [{\"id\": 1001, \"name\": \"AR2024\"}],"
                + "\"oatr_reviewgroup\": [{\"id\": 2001, \"name\": \"GroupA\", \"reviewactivity\": 1001, \"entryentity\": ["
                + "{\"collaborator\": 1, \"colstatus\": \"1\", \"adminorg\": 10, \"position\": 20, \"std_position\": 30, \"job\": 40},"
                + "{\"collaborator\": 2, \"colstatus\": \"1\"}, {\"collaborator\": 4, \"colstatus\": \"1\"}]},"
                + "{\"id\": 2002, \"reviewactivity\": 1001, \"entryentity\": [{\"collaborator\": 1, \"colstatus\": \"1\"},"
                + "{\"collaborator\": 3, \"colstatus\": \"1\"}, {\"collaborator\": 5, \"colstatus\": \"0\"}]}]}");
    }

    @Test
    void addedAndDroppedCollaboratorsAreNotifiedInEachForm() {
        DynamicObject group = Store.get("oatr_reviewgroup", 2001L);
        DynamicObjectCollection rows = group.getDynamicObjectCollection("entryentity");
        // Removing collaborator 2 and deactivating 4 drops them, and the new row adds 3. The edits
        // are not saved, so the stored group still lists 1, 2 and 4 as active.
        rows.remove(1);
        rows.get(1).set("colstatus", "0");
        rows.addNew().set("collaborator", 3L);
        rows.get(2).set("colstatus", "1");
        // The third form takes the new statuses by group id instead of group rows: 1 and 3 active,
        // 4 inactive.
        Map<Long, String> states = new HashMap<>();
        states.put(1L, "1");
        states.put(3L, "1");
        states.put(4L, "0");

        app.sendMsgNotifyCollaborator(new DynamicObject[] {group});
        app.sendMsgNotifyCollaborator(new DynamicObject[] {group}, new DynamicObject[] {Store.get("oatr_reviewgroup", 2001L)});
        app.sendMsgNotifyCollaborator(Collections.singletonMap(2001L, states), Collections.singletonList(2001L));

        List<MessageInfo> sent = MessageCenterServiceHelper.messages();
        // Each of the three calls yields a start notice to 3 followed by a stop notice to 2 and 4.
        assertEquals(6, sent.size());
        for (int i = 0; i < 6; i += 2) {
            assertEquals("盘点活动协作通知", sent.get(i).getTitle());
            // The content names the current user, the activity and the group.
            assertEquals("administrator向你分配了AR2024中GroupA的协作工作", sent.get(i).getContent());
            assertEquals(Collections.singletonList(3L), sent.get(i).getUserIds());
            assertEquals("盘点活动协作停止通知", sent.get(i + 1).getTag());
            assertEquals("administrator停止了你对于AR2024中GroupA的协作工作", sent.get(i + 1).getContent());
            assertEquals(new HashSet<>(Arrays.asList(2L, 4L)), new HashSet<>(sent.get(i + 1).getUserIds()));
        }
    }

    @Test
    void workInfoCountAndBusinessData() {
        Json.load("{\"hrpi_perusrrel\": [{\"person\": 60, \"user\": 6}],\"hspm_ermanfile\": ["
                + "{\"id\": 50, \"person\": 60, \"isprimary\": \"0\", \"position\": 9},"
                + "{\"id\": 51, \"person\": 60, \"isprimary\": \"1\", \"position\": 11, \"job\": 21, \"adminorg\": 31, \"stdposition\": 41}]}");
        // Collaborator 6 is user 6, linked to person 60. Of that person's two records, only
        // primary record 51 supplies the work info.
        DynamicObjectCollection rows = Store.get("oatr_reviewgroup", 2001L).getDynamicObjectCollection("entryentity");
        DynamicObject added = rows.addNew();
        added.set("collaborator", 6L);
        collaborators.fillWorkInfo(rows);
        assertEquals(Arrays.asList(11L, 21L, 31L, 41L), Arrays.asList(added.getLong("position_id"), added.getLong("job_id"),
                added.getLong("adminorg_id"), added.getLong("std_position_id")));
        // A row that already has work info keeps it.
        assertEquals(20L, rows.get(0).getLong("position_id"));

        collaborators.updateActivityCollaboratorNum(1001L);
        // Distinct active collaborators across both groups are 1, 2, 3 and 4. Collaborator 5 is
        // inactive, and the unsaved collaborator 6 is not counted.
        assertEquals(4, Store.get("oatr_reviewactivity", 1001L).getInt("collaboratornum"));

        app.recordCollaborationBusinessData(1001L);
        app.generateBusinessData(1L, 1001L);
        RequestContext.get().setCurrUserId(9L);
        try {
            app.recordCollaborationBusinessData(1001L);
        } finally {
            // Restores user 1 as the current user even if the call throws.
            RequestContext.get().setCurrUserId(1L);
        }
        List<DynamicObject> data = Store.rows("oatr_businessdatalist");
        // Repeated recording for user 1 leaves one row, and user 9, who collaborates in no group,
        // adds none.
        assertEquals(1, data.size());
        assertEquals(Arrays.asList(1L, 1001L), Arrays.asList(data.get(0).getLong("user"), data.get(0).getLong("reviewactivity")));
    }

    /** Per business object b: an expired version b + 200 and the version b + 100 in force now. */
    private static String versions(String entity, String bo, long... ids) {
        StringBuilder json = new StringBuilder("\"" + entity + "\": [");
        for (long id : ids) {
            // The expired version ends before the version in force begins, and both are flagged
            // iscurrentversion 0. The format reuses the field name and b through %2$s and %3$d.
            json.append(String.format("{\"id\": %d, \"%s\": %d, \"iscurrentversion\": \"0\", \"bsed\": \"2000-01-01\", \"bsled\": "
                    + "\"2019-12-31\"},{\"id\": %d, \"%2$s\": %3$d, \"iscurrentversion\": \"0\", \"bsed\": \"2020-01-01\", "
                    + "\"bsled\": \"2999-12-31\"},", id + 200, bo, id, id + 100));
        }
        // Drops the trailing comma before closing the array.
        return json.substring(0, json.length() - 1) + "]";
    }

    @Test
    void snapshotsPinReferencesToVersionsInForce() {
        Json.load("{" + versions("haos_adminorghr", "boid", 1, 10) + "," + versions("hbpm_positionhr", "boid", 20) + ","
                + versions("hbpm_stposition", "boid", 30) + "," + versions("hbjm_jobhr", "boid", 40) + ","
                + versions("haos_adminorgstruct", "adminorg", 10) + ", \"oatr_reviewobject\": [{\"id\": 81, "
                + "\"reviewactivity\": 1001, \"company\": 1, \"adminorg\": 10, \"position\": 20, \"stdposition\": 30, \"job\": 40}]}");
        DynamicObject[] activities = {Store.get("oatr_reviewactivity", 1001L)};

        ServiceFactory.getService(ReviewObjectSnapshotService.class).personInfoSnapshot(activities);
        collaborators.personInfoSnapshot(activities);

        DynamicObject object = Store.get("oatr_reviewobject", 81L);
        DynamicObjectCollection rows = Store.get("oatr_reviewgroup", 2001L).getDynamicObjectCollection("entryentity");
        String[] props = {"company", "adminorg", "position", "stdposition", "job"};
        for (int i = 0; i < 5; i++) {
            // Company 1 becomes 101, and admin org 10, position 20, standard position 30 and job
            // 40 become 110, 120, 130 and 140.
            assertEquals(i * 10 + 100 + (i == 0 ? 1 : 0), object.getLong(props[i] + "_id"));
            if (i > 0) {
                // Collaborator 1's row in group 2001 is pinned the same way; there, the standard
                // position field is named std_position.
                assertEquals(i * 10 + 100, rows.get(0).getLong((i == 3 ? "std_position" : props[i]) + "_id"));
            }
        }
        // Collaborator 2 had no position, so none is filled in.
        assertNull(rows.get(1).get("position"));

        DynamicObject org = new DynamicObject(new DynamicObjectType("oatr_reviewobject"));
        org.set("adminorg", 10L);
        Map<VidPropType, List<String>> mapping = new EnumMap<>(VidPropType.class);
        // The struct entry lists no property of its own; the related mapping writes the struct
        // version found for adminorg into structvid.
        mapping.put(VidPropType.ADMIN_ORG_STRUCT, Collections.emptyList());
        mapping.put(VidPropType.ADMIN_ORG, Collections.singletonList("adminorg"));
        UpdateHistoryVidService.getInstance().updateHistoryVid(new UpdateVidDto().setDynamicObjectList(Collections.singletonList(org))
                .setPropMapping(mapping).setRelatedPropMapping(Collections.singletonMap("adminorg", "structvid")));
        // Struct version 110 is admin org 10's struct in force, and the org reference itself is
        // pinned to 110 as well.
        assertEquals(110L, org.get("structvid"));
        assertEquals(110L, org.getLong("adminorg_id"));
    }
}
