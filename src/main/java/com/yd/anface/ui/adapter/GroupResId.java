/*
 * Runtime-visible class annotation listing the group layout ids that an expandable adapter reads
 * in its constructor, indexed by group view type.
 */
package com.yd.anface.ui.adapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 父数据的 ResId, 若有多个，取决于 ViewType
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GroupResId {
    public int[] value() default {};
}
