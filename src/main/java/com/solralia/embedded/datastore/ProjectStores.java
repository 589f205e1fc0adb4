package com.solralia.embedded.datastore;

import com.solralia.core.PluginConfigurationException;
import com.solralia.core.SDKException;
import com.solralia.core.datastore.DataStore;
import com.solralia.core.datastore.ProjectStore;
import com.solralia.project.model.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides support for managing {@link ProjectStore} instances.
 */
public final class ProjectStores {

   /**
    * Holds static helpers only and is never instantiated.
    */
   private ProjectStores() {
   }

   /**
    * Returns a list of the names of the registered {@link ProjectStore} plugin
    * implementations.
    */
   public static List<String> getProjectStores() {
      List<String> stores = new ArrayList<String>();
      // A type is listed only if it creates a ProjectStore. Types that throw while loading are
      // skipped, so the list may be empty.
      for (String name : Project.getDataStoreTypeNames()) {
         try {
            if (Project.newDataStoreInstance(name) instanceof ProjectStore) {
               stores.add(name);
            }
         } catch (Exception ignore) {
         }
      }
      return stores;
   }

   /**
    * Returns a configured {@link ProjectStore} instance of the given type.
    * 
    * @param storeType
    *           type name of the project store. The value should be one of the
    *           plugin names returned by <code> getProjectStores </code>.
    * 
    * @param configs
    *           list of configuration values.
    * 
    * @exception SDKException
    *               on error.
    */
   public static ProjectStore getConfiguredProjectStoreInstance(String storeType,
      ArrayList<Object> configs) throws SDKException {
      DataStore store = null;
      try {
         store = Project.newDataStoreInstance(storeType);
      } catch (Exception ex) {
         // Any exception while loading is wrapped in SDKException.
         throw new SDKException(null, "Unable to load project store", ex);
      }

      // A null instance also fails this check and is reported as not a project store. Configs are
      // applied only after the type is confirmed.
      if (store instanceof ProjectStore) {
         try {
            store.setConfigs(configs);
         } catch (PluginConfigurationException pe) {
            throw new SDKException(null, "Unable to configure project store", pe);
         }
         return (ProjectStore) store;
      } else {
         throw new SDKException(null, storeType + " is not a project store");
      }
   }
}
