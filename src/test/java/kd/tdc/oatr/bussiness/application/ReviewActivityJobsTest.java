/*
 * Tests of the review activity services and scheduled tasks against an in-memory store seeded from
 * SEED before each test. They cover saving an activity, generating and refreshing review objects
 * from a person-scope filter over talent files, joining groups, building the admin-org tree,
 * abnormal marks, permission-filtered reads, plugin extensions and the admin-org upgrade task.
 * Small helpers build review object rows and flatten fields into pipe-joined strings, so each
 * assertion compares one string or list.
 */
package kd.tdc.oatr.bussiness.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.stub.Json;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.sdk.tdc.oatr.reviewobject.IReviewObjectTalentFileExtService;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ext.OatrPluginExternalService;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.HRCSDataPermissionService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.task.GenReviewObjectTask;
import kd.tdc.oatr.bussiness.task.UpdateReviewAdminorgTask;

/** Review activities and their review objects, from the services' callers and the scheduler. */
class ReviewActivityJobsTest {

    /**
     * Keeps talent files whose number starts with E. Files 201 to 203 (E001 to E003) match, and
     * 204 (X004) does not.
     */
    private static final String SCOPE = q("{'filterRow':[{'fieldName':'number','compareType':'like','value':[{'value':'E%'}]}]}");

    /** Orgs 100 > 110 and 120; talent files 201, 202 (org 110), 203 (org 120) match the scope, 204 not; activity 1. */
    private static final String SEED = q("{'bos_org':[{'id':1}],'bos_user':[{'id':11,'number':'u11'},{'id':12,'number':'u12'}],"
            + "'haos_adminorghr':[{'id':100,'boid':100},{'id':110,'boid':110},{'id':120,'boid':120}],"
            + "'haos_adminorgstruct':[{'adminorg':100,'structlongnumber':'01','sourcevid':500,'iscurrentversion':'1'},"
            + "{'adminorg':110,'structlongnumber':'01!0101','sourcevid':510,'iscurrentversion':'1'},"
            + "{'adminorg':120,'structlongnumber':'02','sourcevid':520,'iscurrentversion':'1'}],"
            + "'haos_adminorgdetail':[{'boid':100,'name':'HQ','sourcevid':600,'structnumber':'01','iscurrentversion':'1'},"
            + "{'boid':110,'name':'Dept','sourcevid':610,'structnumber':'0101','iscurrentversion':'1'}],"
            + "'tdcs_talentfile':[" + tf(201, "Ann", "E001", 110) + "," + tf(202, "Bob", "E002", 110) + ","
            + tf(203, "Cid", "E003", 120) + "," + tf(204, "Dan", "X004", 110) + "],"
            + "'hrpi_empsuprel':[{'person':301,'superior':309}],'hrpi_perusrrel':[{'person':301,'user':11},{'person':302,'user':12}],"
            + "'oatr_reviewactivity':[{'id':1,'activitystatus':'A','adminorgentry':[{'adminorgvid':100,'includesub':true}]}],"
            + "'oatr_reviewgroup':[{'id':61,'reviewactivity':1,'entryentity':[{'collaborator':11},{'collaborator':12}]},"
            + "{'id':62,'reviewactivity':1}]}");

    private static String q(String json) {
        // Every single quote becomes a double quote, so the seeded values cannot contain
        // apostrophes.
        return json.replace('\'', '"');
    }

    private static String tf(int id, String name, String number, int org) {
        // A file's person id is its own id plus 100, so file 201 gives person 301. The given org
        // fills affiliateadminorg, org and adminorg alike, and every other field is the same for
        // all files.
        return String.format("{'id':%d,'person':%d,'name':'%s','number':'%s','affiliateadminorg':%d,'org':%d,'adminorg':%d,"
                + "'company':100,'position':401,'stdposition':402,'job':403,'apositiontype':404,'isprimary':'1',"
                + "'iscurrentversion':'1','datastatus':'1'}", id, id + 100, name, number, org, org, org);
    }

    /** Review objects {id, reviewactivity, talentfile, reviewgroup, reviewstatus, number}. */
    private static void objects(Object... rows) {
        StringBuilder json = new StringBuilder("{'oatr_reviewobject':[");
        // The arguments are taken in groups of six, so their count must be a multiple of six; a
        // partial group throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < rows.length; i += 6) {
            // The first group gets no leading comma, which keeps the JSON array valid.
            json.append(String.format("%s{'id':%s,'reviewactivity':%s,'talentfile':%s,'reviewgroup':%s,'reviewstatus':'%s',"
                    + "'number':'%s'}", i == 0 ? "" : ",", rows[i], rows[i + 1], rows[i + 2], rows[i + 3], rows[i + 4], rows[i + 5]));
        }
        Json.load(q(json + "]}"));
    }

    /** The values of the paths, references as their ids. */
    private static String f(DynamicObject o, String paths) {
        // A reference value prints as its primary key and anything else through String.valueOf, so
        // an empty field prints "null". For example, "name,reviewgroup" on an object with no group
        // gives "Ann|null".
        return Arrays.stream(paths.split(",")).map(p -> o.get(p) instanceof DynamicObject
                ? String.valueOf(((DynamicObject) o.get(p)).getPkValue()) : String.valueOf(o.get(p)))
                .collect(Collectors.joining("|"));
    }

    private static List<Long> talentFiles() {
        // Talent file ids of every stored review object, in store order.
        return Store.rows("oatr_reviewobject").stream().map(o -> o.getLong("talentfile.id")).collect(Collectors.toList());
    }

    private static ReviewActivityApplicationService app() {
        return ServiceFactory.getService(ReviewActivityApplicationService.class);
    }

    /** The stored activity 1 with the scope, as a new (unsaved) activity. */
    private static DynamicObject newActivity() {
        DynamicObject act = Store.get("oatr_reviewactivity", 1L);
        act.set("perscopefilter_tag", SCOPE);
        act.getDataEntityState().setFromDatabase(false);
        return act;
    }

    @BeforeEach
    void reset() {
        Store.reset();
        Json.load(SEED);
    }

    @Test
    void saveAddsDefaultGroupAndCountsReferences() {
        // Activity 7 starts with template 81 and plan 91, and template 82 already has 4 uses.
        Json.load(q("{'oatr_reviewactivitytpl':[{'id':81,'actusednum':0},{'id':82,'actusednum':4}],"
                + "'oatr_reviewplans':[{'id':91,'activitynum':2}],"
                + "'oatr_reviewactivity':[{'id':7,'activitytemplate':81,'reviewplan':91}]}"));
        DynamicObject act = Store.get("oatr_reviewactivity", 7L);
        act.getDataEntityState().setFromDatabase(false);
        OperateOption option = OperateOption.create();
        // The first save is of a new activity. It adds a default group and counts one activity on
        // plan 91.
        app().saveReviewActivity(act, option);

        DynamicObject page = Store.get("oatr_reviewactivity", 7L);
        page.set("activitytemplate", 82L);
        // The second save changes only the template. The final counts are 0 for template 81, 5 for
        // template 82 (4 plus 1) and 3 for plan 91 (2 plus 1), with still a single default group.
        app().saveReviewActivity(page, OperateOption.create());

        List<DynamicObject> groups = Store.select("oatr_reviewgroup", new QFilter("reviewactivity", "=", 7L).toArray());
        assertEquals("default|1|C", f(groups.get(0), "number,sortnum,status"));
        assertEquals(1, groups.size());
        assertEquals(0, Store.get("oatr_reviewactivitytpl", 81L).getInt("actusednum"));
        assertEquals(5, Store.get("oatr_reviewactivitytpl", 82L).getInt("actusednum"));
        assertEquals(3, Store.get("oatr_reviewplans", 91L).getInt("activitynum"));
        // The save leaves a flag variable for the plan count on the option it was given.
        assertTrue(option.getVariableValue("update_num_flagreviewplan", null) != null);
    }

    @Test
    void generateAndRefreshFollowThePersonScope() {
        // Only files 201 and 202 become objects. File 203 matches the number filter but lies in
        // org 120, outside org 100 and its sub-orgs, and file 204 fails the filter.
        app().reviewObjectGenerate(newActivity());

        assertEquals(Arrays.asList(201L, 202L), talentFiles());
        DynamicObject ann = Store.rows("oatr_reviewobject").get(0);
        // Ann's person, personboid, user (11 from hrpi_perusrrel), company, org and position
        // fields come from talent file 201 and the seed. Both statuses are A, the activity is 1,
        // and there is no group.
        assertEquals("Ann|E001|301|301|11|100|110|401|402|403|404|A|A|1|null",
                f(ann, "name,number,person,personboid,user,company,adminorg,position,stdposition,job,pospattern,status,"
                        + "reviewstatus,reviewactivity,reviewgroup"));
        // Superior 309 of person 301 becomes Ann's superior evaluator. Person 302 has no superior
        // row, so Bob's list is empty.
        assertEquals(309L, ann.getDynamicObjectCollection("supereval").get(0).getLong("fbasedataid_id"));
        assertEquals(0, Store.rows("oatr_reviewobject").get(1).getDynamicObjectCollection("supereval").size());

        DynamicObject act = newActivity();
        Store.put(act);
        // Object 51 (file 204, out of scope) is in group 61 with status B. Object 52 (file 203)
        // has no group and status A.
        objects(51, 1, 204, 61, "B", "X004", 52, 1, 203, 0, "A", "E003");
        // The refresh runs twice so the assertions show that repeating it neither adds objects
        // twice nor adds a second error mark.
        app().refreshReviewObjectByActivityConfig(1L);
        app().refreshReviewObjectByActivityConfig(1L);
        // File 204 is shown as 51 so that the list holds object 51 next to the new files. Object
        // 52 is removed, while 51 is kept and carries exactly one objNotPersonScope error.
        assertEquals(Arrays.asList(51L, 201L, 202L), talentFiles().stream().map(t -> t == 204L ? 51L : t).sorted()
                .collect(Collectors.toList()));
        DynamicObject out = Store.get("oatr_reviewobject", 51L);
        assertEquals(1, out.getDynamicObjectCollection("errormsgentry").size());
        assertEquals("objNotPersonScope", out.getDynamicObjectCollection("errormsgentry").get(0).getString("errormsgtype"));

        // With an empty scope, the refresh removes the objects for files 201 and 202 and leaves
        // only object 51 with file 204.
        act.set("perscopefilter_tag", "");
        Store.put(act);
        app().refreshReviewObjectByActivityConfig(1L);
        assertEquals(Collections.singletonList(204L), talentFiles());
        // An empty filter string yields no talent file ids.
        assertEquals(Collections.emptyList(), app().listTalentFilesIds("", Collections.emptyList()));

        // A config row with basefieldfilterconf "2" expands org into its number, its name and the
        // extra field "x". The plain field "number" is kept as it is.
        Json.load(q("{'oatr_perscopeconfig':[{'fieldmetadataname':'number'},"
                + "{'fieldmetadataname':'org','basefieldfilterconf':'2','basefieldext':'x'}]}"));
        assertEquals(Arrays.asList("number", "org.number", "org.name", "org.x"),
                ServiceFactory.getService(ReviewPersonScopeConfigApplicationService.class).getFilterKeys());
    }

    @Test
    void taskGeneratesFromTheSerializedActivity() throws Exception {
        // The activity travels Base64-serialized in the task parameters, and the last progress
        // value the run reports is 100.
        Map<String, Object> out = Runner.runTask(GenReviewObjectTask.class.getName(),
                q("{'reviewActivity':'" + SerializationUtils.serializeToBase64(newActivity()) + "'}"));
        assertEquals(Arrays.asList(201L, 202L), talentFiles());
        List<?> progress = (List<?>) out.get("progress");
        assertEquals(100, progress.get(progress.size() - 1));

        // An empty reviewActivity parameter generates nothing and reports no progress, and the two
        // objects from the first run remain.
        out = Runner.runTask(GenReviewObjectTask.class.getName(), q("{'reviewActivity':''}"));
        assertEquals(2, talentFiles().size());
        assertTrue(((List<?>) out.get("progress")).isEmpty());
    }

    @Test
    void joinGroupWithStatusOfTheActivityAndCount() {
        // Object 52 for file 202 already exists, with no group.
        objects(52, 1, 202, 0, "A", "E002");
        // File 201 in the left list gets a new object, and file 202 in the right list updates
        // existing object 52. Both join group 61 with status B while the activity is in status A.
        app().generatorReviewObject(Pair.of(Collections.singletonList(201L), Collections.singletonList(202L)), 1L, 61L);
        DynamicObject act = Store.get("oatr_reviewactivity", 1L);
        act.set("activitystatus", "B");
        Store.put(act);
        // After the activity moves to status B, file 203 joins with status C.
        app().generatorReviewObject(Pair.of(Collections.singletonList(203L), new ArrayList<>()), 1L, 61L);
        objects(53, 1, 204, 0, "A", "X004");
        // The object for file 204, with status A and no group, is removed. The activity's
        // reviewpernum then counts the three remaining objects.
        app().deleteNotJoinedObj(1L);

        assertEquals("B|61", f(Store.get("oatr_reviewobject", 52L), "reviewstatus,reviewgroup"));
        assertEquals(Arrays.asList("201|B|61", "202|B|61", "203|C|61"), Store.rows("oatr_reviewobject").stream()
                .map(o -> f(o, "talentfile,reviewstatus,reviewgroup")).sorted().collect(Collectors.toList()));
        assertEquals(3, Store.get("oatr_reviewactivity", 1L).getInt("reviewpernum"));
    }

    @Test
    void adminOrgTreePerActivityWithItsOwnStatus() {
        // Activity 2, in status C, already has a tree row; activity 1 has none.
        Json.load(q("{'oatr_reviewactivity':[{'id':2,'activitystatus':'C'}],'oatr_revactadmorgtree':[{'reviewactivity':2}]}"));
        // Activity 1 has object 71 in group 61. Activity 2 has objects 72 and 73 with status E in
        // group 63, and object 74 with status A and no group.
        objects(71, 1, 201, 61, "B", "E001", 72, 2, 201, 63, "E", "E001", 73, 2, 202, 63, "E", "E002",
                74, 2, 203, 0, "A", "E003");
        // All four objects are put in org 110, so the counts fall on 110 and its parent 100.
        for (long id = 71; id <= 74; id++) {
            DynamicObject o = Store.get("oatr_reviewobject", id);
            o.set("adminorg", 110L);
            Store.put(o);
        }
        // Org 110 counts 1 object for activity 1 and 2 for activity 2, where 74 is left out, and
        // org 100 counts 0. Only activity 2's rows carry the detail name and fid, and activity 2
        // ends with two tree rows rather than three.
        ServiceFactory.getService(ReviewActivityService.class).saveReviewObjAdminorgTree(Arrays.asList(2L, 1L));

        assertEquals(Arrays.asList("1|100|null|null|500|01|false|0", "1|110|null|null|510|01!0101|true|1",
                "2|100|HQ|600|500|01|false|0", "2|110|Dept|610|510|01!0101|true|2"),
                Store.rows("oatr_revactadmorgtree").stream().map(o -> f(o, "reviewactivity,adminorgboid,adminorname,"
                        + "adminorgfid,adminstructfid,admstructlongnum,ishavereviewobjec,reviewobjectsum")).sorted()
                        .collect(Collectors.toList()));
    }

    @Test
    void abnormalMarksAndCopiedNameNumber() {
        // Objects 81 to 83 belong to person 301 with statuses C, A and E, and object 84 belongs to
        // person 302.
        Json.load(q("{'oatr_reviewobject':[{'id':81,'person':301,'personboid':301,'reviewstatus':'C','name':'Ann','number':'E001'},"
                + "{'id':82,'person':301,'personboid':301,'reviewstatus':'A','name':'Ann','number':'E001'},"
                + "{'id':83,'person':301,'personboid':301,'reviewstatus':'E','name':'Ann Smith','number':'E009'},"
                + "{'id':84,'person':302,'personboid':302,'reviewstatus':'C','name':'Ann','number':'E002'}]}"));
        ReviewObjectService service = ServiceFactory.getService(ReviewObjectService.class);
        // The mark is set twice to show that it lands once. Only object 81, with status C, gets
        // the error row.
        service.setReviewObjectAbnormalInfo(301L, new LocaleString("已离职"), "quit");
        service.setReviewObjectAbnormalInfo(301L, new LocaleString("已离职"), "quit");
        // The name and number are copied to every object of person 301 whatever its status, and
        // object 84 of person 302 is unchanged.
        app().updateReserveTalentNameByPersonId("Ann Smith", 301L);
        app().updateReserveTalentNumberByPersonId("E009", 301L);

        assertEquals(Arrays.asList("1|Ann Smith|E009", "0|Ann Smith|E009", "0|Ann Smith|E009", "0|Ann|E002"),
                Store.rows("oatr_reviewobject").stream().map(o -> o.getDynamicObjectCollection("errormsgentry").size()
                        + "|" + f(o, "name,number")).collect(Collectors.toList()));
        assertEquals("quit|已离职", f(Store.get("oatr_reviewobject", 81L).getDynamicObjectCollection("errormsgentry").get(0),
                "errormsgtype,errormsgcontent"));
    }

    @Test
    void objectsFollowPermittedOrgsAndDataRules() {
        objects(91, 1, 201, 61, "B", "E001", 92, 1, 202, 61, "B", "E002", 93, 1, 203, 62, "B", "E003");
        QFilter rule = new QFilter("number", "!=", "E002");
        // Id 1 is given org 110 and a rule excluding E002. Ids 11 and 12, the collaborators of
        // group 61, get their own rules.
        PermissionServiceHelper.setPermOrgs(1L, Collections.singletonList(110L));
        PermissionServiceHelper.setDataRule(1L, "oatr_reviewobject", rule);
        PermissionServiceHelper.setDataRule(11L, "oatr_reviewobject", rule);
        PermissionServiceHelper.setDataRule(12L, "oatr_reviewobject", new QFilter("number", "=", "E002"));

        // Only object 91 is returned: 92 is E002, which the rule excludes, and 93 belongs to file
        // 203 in org 120.
        DynamicObject[] visible = ServiceFactory.getService(ReviewActivityQueryService.class).getReviewObjectWithPerm(1L);
        assertEquals(Collections.singletonList(91L), Arrays.stream(visible).map(o -> o.getLong("id")).collect(Collectors.toList()));
        DynamicObject[] groups = ServiceFactory.getService(ReviewGroupService.class).listReviewGroupByActivity(1L);
        DynamicObject[] objs = ServiceFactory.getService(ReviewObjectService.class).listJoinedReviewObjects(1L);
        // Collaborator 11 sees 91 because its rule excludes 92, and collaborator 12 sees only 92.
        // Object 93 is in group 62, which has no collaborators.
        assertEquals(new HashSet<>(Arrays.asList("11|u11|91|E001", "12|u12|92|E002")),
                app().getCollaboratorObjects(objs, groups).stream().map(c -> c.getCollaboratorId() + "|"
                        + c.getCollaboratorNumber() + "|" + c.getReviewObjectId() + "|" + c.getReviewObjectNumber())
                        .collect(Collectors.toSet()));
        // assertSame requires the very QFilter that was registered to come back.
        assertSame(rule, ServiceFactory.getService(HRCSDataPermissionService.class).getDataRule(1L));
        PermissionExternalService perm = ServiceFactory.getService(PermissionExternalService.class);
        assertEquals(Collections.singletonList(110L), perm.getUserAdminOrgs("oatr_reviewobject", "p", "adminorg", null).getHasPermOrgs());
        assertEquals(Collections.singletonList(110L), perm.getDimValueResult("oatr_reviewobject", "p", "adminorg").getValue());
        // Holding only org 110 does not count as permission on all orgs.
        assertEquals(false, perm.getAllPermOrgs("oatr_reviewobject", "p").hasAllOrgPerm());
    }

    @Test
    void registeredExtensionAddsFilterAndMessages() {
        OatrPluginExternalService ext = ServiceFactory.getService(OatrPluginExternalService.class);
        DynamicObject[] files = {Store.get("tdcs_talentfile", 201L)};
        Map<Long, String> numbers = Collections.singletonMap(201L, "E001");
        List<QFilter> filters = new ArrayList<>();
        Map<Long, List<String>> errors = new HashMap<>();
        // Without a registered extension, both calls leave the filter list and the error map
        // empty.
        ext.setQueryTalentFileFilter("gen", 5L, filters);
        ext.addReviewObjExternalValidate(files, numbers, null, errors);
        assertTrue(filters.isEmpty() && errors.isEmpty());

        // Once this implementation is registered under the interface name, the same two service
        // calls reach it.
        HRPlugInProxyFactory.register(IReviewObjectTalentFileExtService.class.getName(), new IReviewObjectTalentFileExtService() {
            @Override
            public void setQueryTalentFileQFilter(Map<String, Object> params, List<QFilter> qFilters) {
                // The params map carries "source" and "activityId", so the call with "gen" and 5
                // adds a filter whose value is "gen-5".
                qFilters.add(new QFilter("number", "!=", params.get("source") + "-" + params.get("activityId")));
            }

            @Override
            public void addReviewObjValidate(DynamicObject[] talentFiles, Map<Long, String> pkNumbers, DynamicObject activity,
                    Map<Long, List<String>> errInfoMap) {
                // Each talent file id gets one message: its number followed by " blocked".
                pkNumbers.forEach((id, number) -> errInfoMap.put(id, Collections.singletonList(number + " blocked")));
            }
        });
        ext.setQueryTalentFileFilter("gen", 5L, filters);
        ext.addReviewObjExternalValidate(files, numbers, null, errors);
        assertEquals("gen-5", filters.get(0).getValue());
        assertEquals(Collections.singletonMap(201L, Collections.singletonList("E001 blocked")), errors);
    }

    @Test
    void adminorgTaskFillsRootOrgErrorTextsAndFinalResults() throws Exception {
        // Plan 31 and activity 41 have no admin org, while plan 32 and activity 42 already have
        // org 100.
        Json.load(q("{'oatr_reviewplans':[{'id':31},{'id':32,'adminorgentry':[{'adminorgvid':100}]}],"
                + "'oatr_reviewactivity':[{'id':41},{'id':42,'adminorg':100,'activitystatus':'C','talentmapentry':[{'id':45}],"
                + "'adminorgentry':[{'adminorgvid':100}]}],'oatr_reviewobject':["
                + "{'id':51,'reviewactivity':1,'errormsgentry':[{'errormsgtype':'quit'},{'errormsgtype':'x','errormsgtxt':'xyz'},"
                + "{'errormsgtype':'transfer','errormsgcontent':'old'}]},"
                + "{'id':52,'reviewactivity':42,'reviewstatus':'E','entryentity_map':[{'mapkey':'45','mapvalue':'1-A','calibratesession':46}]},"
                + "{'id':53,'reviewactivity':42,'reviewstatus':'D','entryentity_map':[{'mapkey':'45','mapvalue':'2-B'}]}]}"));

        Map<String, Object> out = Runner.runTask(UpdateReviewAdminorgTask.class.getName(), "{}");

        // The empty plan and activity get org 1 from bos_org with sub-orgs included, and the
        // entries that already existed stay as they were.
        assertEquals("1|true", f(Store.get("oatr_reviewplans", 31L).getDynamicObjectCollection("adminorgentry").get(0),
                "adminorgvid,adminorgincludesub"));
        assertEquals(1, Store.get("oatr_reviewplans", 32L).getDynamicObjectCollection("adminorgentry").size());
        DynamicObject act = Store.get("oatr_reviewactivity", 41L);
        assertEquals("1|1|true", f(act, "adminorg") + "|" + f(act.getDynamicObjectCollection("adminorgentry").get(0),
                "adminorgvid,includesub"));
        assertEquals("100|100", f(Store.get("oatr_reviewactivity", 42L), "adminorg") + "|"
                + f(Store.get("oatr_reviewactivity", 42L).getDynamicObjectCollection("adminorgentry").get(0), "adminorgvid"));
        // Type quit with no content gets "已离职", text in errormsgtxt is moved to the content, and
        // existing content is kept.
        assertEquals(Arrays.asList("已离职", "xyz", "old"), Store.get("oatr_reviewobject", 51L).getDynamicObjectCollection(
                "errormsgentry").stream().map(e -> e.getString("errormsgcontent")).collect(Collectors.toList()));
        // Object 52, with status E, has its map entry copied into entryentity_mapres together with
        // session 46. Object 53, with status D, gets no copy.
        assertEquals("45|1-A|46", f(Store.get("oatr_reviewobject", 52L).getDynamicObjectCollection("entryentity_mapres").get(0),
                "mapkeyres,mapvalueres,calibratesessionres"));
        assertEquals(0, Store.get("oatr_reviewobject", 53L).getDynamicObjectCollection("entryentity_mapres").size());
        // The task's output reports that both its job and its schedule were disabled.
        assertEquals(true, out.get("jobDisabled"));
        assertEquals(true, out.get("scheduleDisabled"));
    }
}
