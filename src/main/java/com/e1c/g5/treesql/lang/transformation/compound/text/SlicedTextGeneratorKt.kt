@file:JvmName("SlicedTextGeneratorKt")

package com.e1c.g5.treesql.lang.transformation.compound.text

import com.e1c.g5.treesql.text.QueryStringBuilder
import com.e1c.g5.treesql.text.TextGenerator

/**
 * A constructor reference is exposed as a factory, so callers can choose this generator where a
 * builder-to-generator function is expected.
 */
val SlicedTextGeneratorFactory: (QueryStringBuilder) -> TextGenerator = ::SlicedTextGenerator
