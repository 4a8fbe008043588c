/*
 * A transfer object for a plan summary. Unlike the with-details variant, it has blobStore and
 * started fields but no details list.
 */
package com.telralix.nexus.reconcile.datastore.rest;

import java.util.Date;
import java.util.Map;

/**
 * XO for reconcile plan
 *
 */
public class ReconcilePlanXO
{
  public Integer id;

  public String repository;

  public String blobStore;

  public String state;

  public Date started;

  public Date created;

  public Map<String, String> configuration;
}
