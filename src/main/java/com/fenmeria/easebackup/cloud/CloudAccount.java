package com.fenmeria.easebackup.cloud;

/**
 * The signed-in account of a cloud service.
 */
public interface CloudAccount {

    Object getId();

    String getName();
}
