// Example host: the beans that join the plug-in to the host's data layer, plus the small services.
package host;

import host.datastore.MyBatisDataStore;
import host.datastore.TransactionalInterceptor;

import org.sonatype.nexus.blobstore.restore.datastore.AssetBlobRefFormatCheck;
import org.sonatype.nexus.blobstore.api.softdeleted.SoftDeletedBlobsStore;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.autoproxy.DefaultAdvisorAutoProxyCreator;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.core.ResolvableType;

@Configuration
public class HostConfig
{
  private static final Logger log = LoggerFactory.getLogger(HostConfig.class);

  @Bean
  static DefaultAdvisorAutoProxyCreator autoProxyCreator() {
    return new DefaultAdvisorAutoProxyCreator();
  }

  @Bean
  @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
  static Advisor transactionalAdvisor(final ObjectProvider<DataSessionSupplier> sessionSupplier) {
    return new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(Transactional.class),
        new TransactionalInterceptor(sessionSupplier));
  }

  /**
   * Adds the DAO of each store to the data store as the store is made.
   */
  @Bean
  static BeanPostProcessor daoRegistrar(final ObjectProvider<MyBatisDataStore> dataStore) {
    return new BeanPostProcessor()
    {
      @Override
      @SuppressWarnings("unchecked")
      public Object postProcessBeforeInitialization(final Object bean, final String beanName) {
        if (bean instanceof ConfigStoreSupport<?>) {
          Class<?> dao = ResolvableType.forClass(bean.getClass()).as(ConfigStoreSupport.class).getGeneric(0).resolve();
          dataStore.getObject().addDao((Class<? extends DataAccess>) dao);
        }
        return bean;
      }
    };
  }

  @Bean
  NodeAccess nodeAccess(@Value("${host.node.id:node-1}") final String nodeId) {
    return new NodeAccess()
    {
      @Override
      public String getId() {
        return nodeId;
      }

      @Override
      public boolean isClustered() {
        // Fixed at false in this stub, whereas Nexus reports true when it runs as one node of a
        // cluster.
        return false;
      }
    };
  }

  /**
   * Asset blob refs of every format count as migrated.
   */
  @Bean
  AssetBlobRefFormatCheck assetBlobRefFormatCheck() {
    return repository -> false;
  }

  /**
   * This host keeps no soft-delete records, so dropping one only logs it.
   */
  @Bean
  SoftDeletedBlobsStore softDeletedBlobsStore() {
    return (blobStoreName, blobId) -> log.info("Soft-delete record of blob {} in {} dropped", blobId, blobStoreName);
  }
}
