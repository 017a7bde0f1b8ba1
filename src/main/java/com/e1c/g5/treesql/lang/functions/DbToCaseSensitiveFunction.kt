/*
 * Declares the module-internal system English name DbToCaseSensitive.
 */
package com.e1c.g5.treesql.lang.functions

import com.e1c.g5.datalayer.misc.ShortName
import com.e1c.g5.datalayer.types.misc.sysEnName

internal val DB_TO_CASE_SENSITIVE_FUNCTION_NAME = ShortName.sysEnName("DbToCaseSensitive")
