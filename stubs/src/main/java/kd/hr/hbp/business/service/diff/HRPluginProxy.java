/* Stand-in for the HR platform's extension-point proxy: calls the implementations registered for the point. */
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final List<T> plugins;

    HRPluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> function) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(function.apply(plugin));
        }
        return results;
    }
}
