/* Stand-in for the platform scheduler's job description (only the app id the click reads). */
package kd.bos.schedule.api;

public class JobInfo {

    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
