package com.zenvatra.models.mutation;

import com.zenvatra.models.BaseOperation;

/**
 * A create or update operation; its "objects" argument holds the Changes.
 */
public class Mutation extends BaseOperation {
}
