package net.belsania.util.db;

import java.util.HashMap;

/**
 * Generic bean used to read configuration from Spring
 */
public class DataSourceConfiguration {
    private HashMap _map = null;
  
    public DataSourceConfiguration() {
    }

    /**
     * Keys are the names passed to ContainerDataSource.getConnection(String), and values are bean
     * names. The map is stored as given.
     */
    public void setDataSourceConfiguration( HashMap map ) {
      _map = map;
    }
  
    public HashMap getDataSourceConfiguration() {
      return _map;
    }
  
}
