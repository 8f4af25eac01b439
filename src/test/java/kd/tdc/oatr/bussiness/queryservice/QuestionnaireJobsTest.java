/*
 * Exercises questionnaire invitations, their messages, reading back the latest questionnaires and
 * terminating them. It uses services from ServiceFactory over the static Store, and the asserts
 * inspect the message list from MessageCenterServiceHelper by index. Each case starts from one
 * activity, three review objects and two person-to-user links loaded in reset, so message
 * positions follow the order in which evals were created.
 */
package kd.tdc.oatr.bussiness.queryservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.Json;
import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;

/** Questionnaire invitations with their messages, reading them back, and their termination. */
class QuestionnaireJobsTest {

    private final ReviewActivityApplicationService app = ServiceFactory.getService(ReviewActivityApplicationService.class);
    private final ReviewQuestionService questions = ServiceFactory.getService(ReviewQuestionService.class);

    @BeforeEach
    void reset() {
        Store.reset();
        // Alice has no user, while Bob and Carol have users 2 and 3. Persons 10 and 11 map to
        // users 110 and 111.
        Json.load("{\"oatr_reviewactivity\": [{\"id\": 1001, \"name\": \"AR2024\"}],"
                + "\"oatr_reviewobject\": [{\"id\": 81, \"name\": \"Alice\", \"reviewactivity\": 1001},"
                + "{\"id\": 82, \"name\": \"Bob\", \"user\": 2, \"reviewactivity\": 1001},"
                + "{\"id\": 83, \"name\": \"Carol\", \"user\": 3, \"reviewactivity\": 1001}],"
                + "\"hrpi_perusrrel\": [{\"person\": 10, \"user\": 110}, {\"person\": 11, \"user\": 111}]}");
    }

    private static DynamicObject[] objects() {
        return Store.rows("oatr_reviewobject").toArray(new DynamicObject[0]);
    }

    @Test
    void invitationsMessageEachEvaluatorAboutTheirQuestionnaire() {
        OperateOption option = OperateOption.create();
        // Every passed object gets an employee eval, three in all, whether or not it has a user.
        app.inviteEmpFillQuestion(objects(), 1001L, option);
        questions.sendEmpQuestionMessage(objects(), option);

        List<DynamicObject> evals = Store.rows("oatr_employeeeval");
        assertEquals(3, evals.size());
        // Alice's eval has no user to message, so its messageid stays 0 and only two messages go
        // out, Bob's then Carol's.
        assertEquals(0L, evals.get(0).getLong("messageid"));
        List<MessageInfo> sent = MessageCenterServiceHelper.messages();
        assertEquals(2, sent.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject eval = evals.get(i + 1);
            MessageInfo message = sent.get(i);
            // The title is the object's name followed by a fixed suffix and the only recipient is
            // the eval's evaluator. The eval stores the message id, and the message links back to
            // the eval.
            assertEquals(new String[] {"Bob", "Carol"}[i] + "的员工职业发展意向问卷", message.getTitle());
            assertEquals(Collections.singletonList(eval.getLong("evaluator_id")), message.getUserIds());
            assertEquals(eval.getLong("messageid"), (long) message.getId());
            assertTrue(message.getContentUrl().endsWith("formId=oatr_employeeeval&pkId=" + eval.getPkValue()));
        }

        option = OperateOption.create();
        Map<Long, Set<Long>> superiors = new HashMap<>();
        // Object 81 has two superiors, persons 10 and 11.
        superiors.put(81L, new HashSet<>(Arrays.asList(10L, 11L)));
        superiors.put(99L, Collections.singleton(12L)); // an object not among those passed gets no questionnaire
        app.inviteSuperiorFillQuestion(objects(), superiors, 1001L, option);
        questions.sendSuperiorQuestionMessage(objects(), superiors, 1001L, option);

        for (DynamicObject eval : Store.rows("oatr_superioreval")) {
            // The two superior messages follow the two employee ones: person 10's is expected
            // second to last and person 11's last.
            MessageInfo message = sent.get(sent.size() - 1 - (eval.getLong("evaluator_id") == 10L ? 1 : 0));
            assertEquals("AR2024的经理人综合评价问卷", message.getTitle());
            // The recipient is the user linked to the evaluator person, 10 to 110 and 11 to 111.
            // The title uses the activity name, and the link carries the eval id, activity 1001
            // and the person.
            assertEquals(Collections.singletonList(eval.getLong("evaluator_id") + 100), message.getUserIds());
            assertEquals(eval.getLong("messageid"), (long) message.getId());
            assertTrue(message.getContentUrl().endsWith("formId=oatr_superiorevalaggre&questionId=" + eval.getPkValue()
                    + "&activityId=1001&personId=" + eval.getLong("evaluator_id")));
        }
        assertEquals(4, sent.size());
        assertEquals(2, Store.rows("oatr_superioreval").size());
    }

    @Test
    void employeeMessageNamesTheObjectOfItsOwnQuestionnaire() {
        OperateOption option = OperateOption.create();
        app.inviteEmpFillQuestion(objects(), 1001L, option);
        // Only Carol's eval is left to message, and its title must name Carol, the eval's own
        // object, not Bob, who is second among the passed objects.
        Store.delete("oatr_employeeeval", Store.rows("oatr_employeeeval").get(1).getPkValue()); // Bob's is gone
        questions.sendEmpQuestionMessage(objects(), option);

        assertEquals("Carol的员工职业发展意向问卷", MessageCenterServiceHelper.messages().get(0).getTitle());
    }

    @Test
    void superiorQuestionnairesSavedTogetherAreAllRead() {
        Json.load("{\"oatr_superioreval\": [{\"id\": 3, \"reviewobject\": 81, \"evaluator\": 10, \"modifytime\": \"2024-01-02\"},"
                + "{\"id\": 4, \"reviewobject\": 81, \"evaluator\": 10, \"modifytime\": \"2024-01-02\"},"
                + "{\"id\": 5, \"reviewobject\": 81, \"evaluator\": 11, \"modifytime\": \"2024-01-02\"}]}");
        ReviewSuperiorEvalQueryService superiors = ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);

        // All three evals of object 81 share one modifytime, and every tied eval is returned:
        // three for the object and two for evaluator 10.
        assertEquals(3, superiors.getReviewObjectLastQuestion(Collections.singletonList(81L)).get(81L).size());
        assertEquals(2, superiors.getReviewObjectEvalLastQuestion(Collections.singletonList(81L)).get(81L).get(10L).size());
    }

    @Test
    void terminationClosesOpenQuestionnairesAndRetractsTheirMessages() {
        // Messages are sent first so each seeded eval can hold a real message id; eval i+1 holds
        // msg[i].
        long[] msg = new long[4];
        for (int i = 0; i < 4; i++) {
            msg[i] = MessageCenterServiceHelper.sendMessage(new MessageInfo());
        }
        Json.load("{\"oatr_employeeeval\": [{\"id\": 1, \"reviewobject\": 81, \"evalstatus\": \"A\", \"messageid\": " + msg[0]
                + "}, {\"id\": 2, \"reviewobject\": 81, \"evalstatus\": \"B\", \"messageid\": " + msg[1] + "}],"
                + "\"oatr_superioreval\": [{\"id\": 3, \"reviewobject\": 81, \"evaluator\": 10, \"evalstatus\": \"A\", \"messageid\": "
                + msg[2] + "}, {\"id\": 4, \"reviewobject\": 81, \"evaluator\": 11, \"evalstatus\": \"A\", \"messageid\": " + msg[3]
                + "}]}");

        // Terminating by person touches only evaluator 10 of object 81: eval 3 gets the
        // person-change description and its message is retracted, while eval 4 and its message
        // stay unchanged.
        questions.terminateQuestionByPerson(Collections.singletonMap(81L, Collections.singleton(10L)));
        assertEquals("基于修改评价人执行问卷终止", Store.get("oatr_superioreval", 3L).getString("terminatedesc"));
        assertEquals("A", Store.get("oatr_superioreval", 4L).getString("evalstatus"));
        assertTrue(MessageCenterServiceHelper.messages().get(2).isRetracted() && !MessageCenterServiceHelper.messages().get(3).isRetracted());

        // Terminating by object moves every eval of 81 in status A to C and retracts its message.
        // Eval 2, in status B, keeps B and its message, and eval 3 also ends in C.
        questions.terminateQuestionByTerminal(Collections.singletonList(81L));
        String[] status = {"C", "B", "C", "C"};
        for (int i = 0; i < 4; i++) {
            String entity = i < 2 ? "oatr_employeeeval" : "oatr_superioreval";
            assertEquals(status[i], Store.get(entity, i + 1L).getString("evalstatus"));
            assertEquals(i != 1, MessageCenterServiceHelper.messages().get(i).isRetracted());
        }
        assertEquals("基于终止盘点执行问卷终止", Store.get("oatr_superioreval", 4L).getString("terminatedesc"));
    }
}
