/* Stand-in for the platform's multi-language text (kd.bos.dataentity.entity.ILocaleString). */
package kd.bos.dataentity.entity;

import java.io.Serializable;

public interface ILocaleString extends Serializable {

    String getLocaleValue();

    void setLocaleValue(String value);
}
