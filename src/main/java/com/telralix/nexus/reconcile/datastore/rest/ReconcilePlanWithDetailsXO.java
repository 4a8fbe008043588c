/*
 * A transfer object for a plan together with its list of detail entries. Every field is public and
 * starts as null.
 */
package com.telralix.nexus.reconcile.datastore.rest;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * XO for reconcile plan
 *
 */
public class ReconcilePlanWithDetailsXO
{
  public Integer id;

  public String repository;

  public String state;

  public Date created;

  public Map<String, String> configuration;

  public List<ReconcilePlanDetailsXO> details;

  public String continuationToken;
}
