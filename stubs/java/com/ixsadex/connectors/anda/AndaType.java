// Stand-in for the platform's AndaType: the description of a connector type that the platform loads.
package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import crawler.fetch.Fetcher;

import java.util.Map;

public abstract class AndaType {
  private final String category;
  private final String description;
  private final String label;

  protected AndaType(String category, String description, String label) {
    this.category = category;
    this.description = description;
    this.label = label;
  }

  public String getLabel() { return label; }

  public abstract Class<? extends Fetcher> getFetcherClass();

  public abstract String[] getFetcherProperties();

  protected abstract String[] getSecurityTrimmingProps();

  protected abstract String[] getLimitDocumentsProps();

  public abstract Map<String, Object> getGlobalStaticProperties();

  public abstract ObjectType getSchema();

  protected abstract boolean enableSecurityTrimming();
}
