/*
 * Stand-in for the HR platform's extension-point proxy factory: the implementations of an extension point are
 * those registered with register (none by default), cleared with the store.
 */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;

import kd.bos.stub.StandIns;

public class HRPlugInProxyFactory {

    /** Registers an implementation of an extension point (stand-in; the host would load customer plugins). */
    public static void register(String bizExtCode, Object plugin) {
        StandIns.list("plugins." + bizExtCode).add(plugin);
    }

    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> clazz, String bizExtCode, Object filter) {
        List<T> plugins = new ArrayList<>();
        for (Object plugin : StandIns.list("plugins." + bizExtCode)) {
            plugins.add(clazz.cast(plugin));
        }
        return new HRPluginProxy<>(plugins);
    }
}
