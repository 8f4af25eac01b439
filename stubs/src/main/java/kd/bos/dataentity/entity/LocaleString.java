/* Stand-in for the platform's multi-language text: one text, the current language's. */
package kd.bos.dataentity.entity;

public class LocaleString implements ILocaleString {

    private static final long serialVersionUID = 1L;

    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LocaleString && java.util.Objects.equals(value, ((LocaleString) obj).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
