// Example host: the event manager, a Guava EventBus that delivers on the posting thread.
package host;

import com.google.common.eventbus.EventBus;

import org.sonatype.nexus.common.event.EventManager;
import org.springframework.stereotype.Component;

@Component
public class HostEventManager
    implements EventManager
{
  private final EventBus eventBus = new EventBus("host");

  public void register(final Object handler) {
    eventBus.register(handler);
  }

  @Override
  public void post(final Object event) {
    eventBus.post(event);
  }
}
