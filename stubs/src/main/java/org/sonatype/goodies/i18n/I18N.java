// Stand-in for the host's I18N.
package org.sonatype.goodies.i18n;

import java.lang.reflect.Proxy;

/**
 * Answers each method of a message bundle with the text of its DefaultMessage.
 */
public final class I18N
{
  private I18N() {
  }

  public static <T extends MessageBundle> T create(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
      MessageBundle.DefaultMessage message = method.getAnnotation(MessageBundle.DefaultMessage.class);
      return message != null ? message.value() : method.getName();
    }));
  }
}
