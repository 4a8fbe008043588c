// Example host: the host's task resource, listing, running and stopping scheduled tasks.
package host.tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import host.tasks.HostTaskScheduler.HostTaskInfo;

import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.scheduling.TaskRemovedException;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/tasks")
@Produces("application/json")
public class TasksResource
    implements Resource
{
  private final HostTaskScheduler taskScheduler;

  public TasksResource(final HostTaskScheduler taskScheduler) {
    this.taskScheduler = taskScheduler;
  }

  @GET
  public List<Map<String, Object>> list() {
    return taskScheduler.listsTasks().stream().map(HostTaskInfo.class::cast).map(task -> {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("id", task.getId());
      item.put("name", task.getConfiguration().getName());
      item.put("typeId", task.getTypeId());
      item.put("running", task.isRunning());
      item.put("configuration", task.getConfiguration().asMap());
      return item;
    }).toList();
  }

  @POST
  @Path("{id}/run")
  public void run(@PathParam("id") final String id) throws TaskRemovedException {
    task(id).runNow();
  }

  @POST
  @Path("{id}/stop")
  public void stop(@PathParam("id") final String id) {
    task(id).stop();
  }

  private HostTaskInfo task(final String id) {
    HostTaskInfo task = (HostTaskInfo) taskScheduler.getTaskById(id);
    if (task == null) {
      throw new NotFoundException("No task with id " + id);
    }
    return task;
  }
}
