// Stand-in for the host's QualifierUtil.
package org.sonatype.nexus.common;

import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Keys beans by the value of their class's Named or Qualifier annotation.
 */
public final class QualifierUtil
{
  private QualifierUtil() {
  }

  public static <T> Map<String, T> buildQualifierBeanMap(final List<T> beans) {
    Map<String, T> map = new LinkedHashMap<>();
    for (T bean : beans) {
      Class<?> type = AopUtils.getTargetClass(bean);
      String name = qualifier(type.getAnnotation(javax.inject.Named.class), type.getAnnotation(jakarta.inject.Named.class),
          type.getAnnotation(Qualifier.class));
      map.put(name != null ? name : type.getName(), bean);
    }
    return map;
  }

  private static String qualifier(final Annotation... annotations) {
    for (Annotation annotation : annotations) {
      String value = annotation instanceof javax.inject.Named n ? n.value()
          : annotation instanceof jakarta.inject.Named n ? n.value()
          : annotation instanceof Qualifier q ? q.value() : "";
      if (!value.isEmpty()) {
        return value;
      }
    }
    return null;
  }
}
