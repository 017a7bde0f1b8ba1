package com.e1c.g5.treesql.internal.lang.transformation.compound.expressions
