package com.yd.anface.ui.adapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 类的 ResId, 若有多个，取决于 ViewType 的 int 值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResId {
    /**
     * Index i holds the row layout for view type i.
     */
    public int[] value() default {};
}
