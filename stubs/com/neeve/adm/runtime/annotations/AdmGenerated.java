// Stand-in for the Rumi platform (com.neeve.*): only the members this project calls.
package com.neeve.adm.runtime.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AdmGenerated {
    String encoding() default "";
    String compatLevel();
    String admVersion();
    String date();
    String buildInfo();
}
