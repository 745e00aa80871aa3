package com.rallenix.edu.model;

/**
 * A student's query and the center's reply, center/{c}/student/messaging/{student}/{key}: the same
 * node and fields as MessagingModel, as the parent's side names it.
 */
public class QueryModel extends MessagingModel {
}
