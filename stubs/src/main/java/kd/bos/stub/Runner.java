/*
 * The host's part in starting this module (stand-in for the platform's scheduler and service callers):
 *   <data.json> task <task class> [params.json]
 *   <data.json> service <ServiceName>.<method> [args as JSON array]
 * loads the rows of data.json into the store, runs the task or calls the service, and prints the outcome
 * and the store's rows as JSON.
 */
package kd.bos.stub;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * The task runs once, in the calling thread, right after the runner registers a task info for it,
 * instead of being dispatched by a scheduled job. The printed progress and disabled flags are
 * therefore the state at the moment execute returns.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: <data.json> task <task class> [params.json]"
                    + " | <data.json> service <ServiceName>.<method> [args as JSON array]");
            System.exit(2);
        }
        Store.reset();
        Json.load(read(args[0]));
        Map<String, Object> out = "task".equals(args[1]) ? runTask(args[2], args.length > 3 ? read(args[3]) : "{}")
                : callService(args[2], args.length > 3 ? args[3] : "[]");
        out.put("store", Json.dump());
        System.out.println(Json.write(out));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Runs a task as the scheduler does: registered task id, execute with the current context and params. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> runTask(String taskClass, String paramsJson) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
        TaskInfo info = new TaskInfo();
        info.setId("task-" + Store.nextId());
        info.setJobId("job-" + info.getId());
        info.setScheduleId("schedule-" + info.getId());
        info.setStatus("RUNNING");
        ScheduleServiceHelper.registerTask(info);
        task.setTaskId(info.getId());
        Map<String, Object> params = Json.MAPPER.readValue(paramsJson, LinkedHashMap.class);
        task.execute(RequestContext.get(), params);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("taskId", info.getId());
        out.put("progress", task.getProgress());
        out.put("jobDisabled", ScheduleServiceHelper.isDisabled(info.getJobId()));
        out.put("scheduleDisabled", ScheduleServiceHelper.isDisabled(info.getScheduleId()));
        return out;
    }

    /** Gets the service from the project's ServiceFactory and calls the method with the JSON args converted. */
    public static Map<String, Object> callService(String target, String argsJson) throws Exception {
        int dot = target.lastIndexOf('.');
        Object service = kd.tdc.oatr.bussiness.ServiceFactory.getService(target.substring(0, dot));
        JsonNode args = Json.MAPPER.readTree(argsJson);
        Method method = null;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(target.substring(dot + 1)) && m.getParameterCount() == args.size()) {
                method = m;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + target + " with " + args.size() + " arguments");
        }
        Object[] values = new Object[args.size()];
        Type[] types = method.getGenericParameterTypes();
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(args.get(i), types[i]);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("return", method.invoke(service, values));
        return out;
    }

    private static Object convert(JsonNode node, Type type) {
        if (type == DynamicObject.class) {
            return Store.get(node.get("entity").asText(), node.get("id").asLong());
        }
        if (type == DynamicObject[].class) {
            List<DynamicObject> rows = new ArrayList<>();
            for (JsonNode item : node) {
                rows.add((DynamicObject) convert(item, DynamicObject.class));
            }
            return rows.toArray(new DynamicObject[0]);
        }
        return Json.MAPPER.convertValue(node, Json.MAPPER.constructType(type));
    }
}
