/*
 * Collects, in one lazily built list, the node descriptions known to the tree code. Kotlin's
 * default lazy computes the list once, on first read and under a lock, and then returns the same
 * list on every later read. Most classes contribute their companion Description directly. The
 * date-time and duration functions in the second list instead contribute every element of their
 * descriptions property, which flatMap splices in. A new node class appears here only if it is
 * added by hand, and nothing checks for a class that is missing or listed twice.
 */
package com.e1c.g5.treesql.astprocessing

import com.e1c.g5.treesql.ast.Batch
import com.e1c.g5.treesql.ast.IQueryNodeDescription
import com.e1c.g5.treesql.ast.expressions.ArithmeticExpression
import com.e1c.g5.treesql.ast.expressions.AttributeExpression
import com.e1c.g5.treesql.ast.expressions.CaseExpression
import com.e1c.g5.treesql.ast.expressions.CastExpression
import com.e1c.g5.treesql.ast.expressions.CompareExpression
import com.e1c.g5.treesql.ast.expressions.ConcatenationExpression
import com.e1c.g5.treesql.ast.expressions.FunctionExpression
import com.e1c.g5.treesql.ast.expressions.IsDistinctFromExpression
import com.e1c.g5.treesql.ast.expressions.RemoveTypesExpression
import com.e1c.g5.treesql.ast.expressions.RestrictedTypesExpression
import com.e1c.g5.treesql.ast.expressions.StructureExpression
import com.e1c.g5.treesql.ast.expressions.StructureFieldExpression
import com.e1c.g5.treesql.ast.expressions.TupleExpression
import com.e1c.g5.treesql.ast.expressions.UnarySignExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.CountAllExpression
import com.e1c.g5.treesql.ast.expressions.aggregate.UnaryAggregateExpression
import com.e1c.g5.treesql.ast.expressions.check.BetweenExpression
import com.e1c.g5.treesql.ast.expressions.check.ExistsExpression
import com.e1c.g5.treesql.ast.expressions.check.InListExpression
import com.e1c.g5.treesql.ast.expressions.check.InSelectExpression
import com.e1c.g5.treesql.ast.expressions.check.IsNullExpression
import com.e1c.g5.treesql.ast.expressions.check.LikeExpression
import com.e1c.g5.treesql.ast.expressions.check.MatchesExpression
import com.e1c.g5.treesql.ast.expressions.check.RefsExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnAliasExpression
import com.e1c.g5.treesql.ast.expressions.column.ColumnNumberExpression
import com.e1c.g5.treesql.ast.expressions.dbms.BitwiseAndExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbArbitraryFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbConvertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.DbReplicateExpression
import com.e1c.g5.treesql.ast.expressions.dbms.mssql.DbNCharExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbGetJsonbObjectElementExpression
import com.e1c.g5.treesql.ast.expressions.dbms.pg.DbJsonbBuildObjectExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ComposeExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbArbitraryDmfFunctionExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbAssertExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbExtractExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbFieldExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbGuardedValueExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.DbPackExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalExpression
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionSlice
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.ExternalSubExpressionValue
import com.e1c.g5.treesql.ast.expressions.dbms.synthetic.PackComponentDescription
import com.e1c.g5.treesql.ast.expressions.logical.LogicalMultiExpression
import com.e1c.g5.treesql.ast.expressions.logical.LogicalNotExpression
import com.e1c.g5.treesql.ast.expressions.related.ExpressionWithDirection
import com.e1c.g5.treesql.ast.expressions.related.SelectExpressionFragment
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression
import com.e1c.g5.treesql.ast.expressions.value.FieldExpression
import com.e1c.g5.treesql.ast.expressions.value.NameExpression
import com.e1c.g5.treesql.ast.expressions.value.ParameterExpression
import com.e1c.g5.treesql.ast.statements.AsteriskSelectListItem
import com.e1c.g5.treesql.ast.statements.CreateIndexStatement
import com.e1c.g5.treesql.ast.statements.CreateTempTableStatement
import com.e1c.g5.treesql.ast.statements.DeleteStatement
import com.e1c.g5.treesql.ast.statements.DropStatement
import com.e1c.g5.treesql.ast.statements.ExpressionInsertValue
import com.e1c.g5.treesql.ast.statements.ExpressionSelectListItem
import com.e1c.g5.treesql.ast.statements.InsertSelectStatement
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement
import com.e1c.g5.treesql.ast.statements.JoinFromListItem
import com.e1c.g5.treesql.ast.statements.NamedFromListItem
import com.e1c.g5.treesql.ast.statements.SelectStatement
import com.e1c.g5.treesql.ast.statements.SetExpressionsFieldValue
import com.e1c.g5.treesql.ast.statements.SubQueryFromListItem
import com.e1c.g5.treesql.ast.statements.TruncateStatement
import com.e1c.g5.treesql.ast.statements.UnionPart
import com.e1c.g5.treesql.ast.statements.UpdateStatement
import com.e1c.g5.treesql.ast.statements.supplementary.ExpressionFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.IdentityFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.RegularFieldDescription
import com.e1c.g5.treesql.ast.statements.supplementary.VirtualTableParameter
import com.e1c.g5.treesql.dsl.HostStructureExpression
import com.e1c.g5.treesql.lang.functions.AssertFunctionExpression
import com.e1c.g5.treesql.lang.functions.ByteSizeFunctionExpression
import com.e1c.g5.treesql.lang.functions.ContainsFunctionExpression
import com.e1c.g5.treesql.lang.functions.EndsWithFunctionExpression
import com.e1c.g5.treesql.lang.functions.FirstNotNullFunctionExpression
import com.e1c.g5.treesql.lang.functions.GetTypeFunctionExpression
import com.e1c.g5.treesql.lang.functions.GuardedValueFunctionExpression
import com.e1c.g5.treesql.lang.functions.IntPartFunctionExpression
import com.e1c.g5.treesql.lang.functions.IsNullFunctionExpression
import com.e1c.g5.treesql.lang.functions.RecordAutoNumberFunctionExpression
import com.e1c.g5.treesql.lang.functions.ReplaceNullFunctionExpression
import com.e1c.g5.treesql.lang.functions.RoundFunctionExpression
import com.e1c.g5.treesql.lang.functions.StartsWithFunctionExpression
import com.e1c.g5.treesql.lang.functions.StringLengthFunctionExpression
import com.e1c.g5.treesql.lang.functions.SubstringFunctionExpression
import com.e1c.g5.treesql.lang.functions.TruncFunctionExpression
import com.e1c.g5.treesql.lang.functions.V8SubstringFunctionExpression
import com.e1c.g5.treesql.lang.functions.ValueTypeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeConstructionFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeDiffFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartChangeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodEndFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimePeriodStartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToDateFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToInstantFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToInstantUtcFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateTimeToTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DateToDateTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DayOfWeekFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DayOfYearFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DbChangeTimeZoneFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DbDayOfWeekFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationAddFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationConvertFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationFromNumberFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationIsNegativeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationIsPositiveFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationIsZeroFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.DurationPartFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.InstantAddDurationFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.InstantToDateTimeFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.InstantToDateTimeUtcFunctionExpression
import com.e1c.g5.treesql.lang.functions.datetime.WithDayOfWeekFunctionExpression

/**
 * The descriptions of every kind of node, the variants of the specific functions included.
 */
val ALL_NODE_DESCRIPTIONS: List<IQueryNodeDescription> by lazy {
    // The explicit element type lets companions of unrelated classes share the list type. The
    // entries up to ExpressionFieldDescription keep the order of IQueryNodeVisitor's methods,
    // followed by the function descriptions. + builds a new list of the first list followed by the
    // flattened variants, so the order written here is the order readers see.
    listOf<IQueryNodeDescription>(
        Batch.Description,
        FunctionExpression.Description,
        CompareExpression.Description,
        CaseExpression.Description,
        CaseExpression.Alternative.Description,
        StructureExpression.Description,
        StructureFieldExpression.Description,
        ArithmeticExpression.Description,
        UnarySignExpression.Description,
        ConcatenationExpression.Description,
        CastExpression.Description,
        IsDistinctFromExpression.Description,
        RemoveTypesExpression.Description,
        RestrictedTypesExpression.Description,
        AttributeExpression.Description,
        TupleExpression.Description,
        UnaryAggregateExpression.Description,
        CountAllExpression.Description,
        RefsExpression.Description,
        InListExpression.Description,
        InSelectExpression.Description,
        IsNullExpression.Description,
        LikeExpression.Description,
        MatchesExpression.Description,
        ExistsExpression.Description,
        BetweenExpression.Description,
        ColumnNumberExpression.Description,
        ColumnAliasExpression.Description,
        BitwiseAndExpression.Description,
        DbConvertExpression.Description,
        DbReplicateExpression.Description,
        DbArbitraryFunctionExpression.Description,
        DbNCharExpression.Description,
        DbJsonbBuildObjectExpression.Description,
        DbGetJsonbObjectElementExpression.Description,
        ExternalExpression.Description,
        ExternalSubExpressionValue.Description,
        ExternalSubExpressionSlice.Description,
        ComposeExpression.Description,
        DbFieldExpression.Description,
        DbArbitraryDmfFunctionExpression.Description,
        DbPackExpression.Description,
        DbExtractExpression.Description,
        PackComponentDescription.Description,
        DbAssertExpression.Description,
        DbGuardedValueExpression.Description,
        LogicalMultiExpression.Description,
        LogicalNotExpression.Description,
        SelectExpressionFragment.Description,
        ExpressionWithDirection.Description,
        ConstantExpression.Description,
        FieldExpression.Description,
        ParameterExpression.Description,
        NameExpression.Description,
        HostStructureExpression.Description,
        SelectStatement.Description,
        UnionPart.Description,
        ExpressionSelectListItem.Description,
        AsteriskSelectListItem.Description,
        NamedFromListItem.Description,
        SubQueryFromListItem.Description,
        JoinFromListItem.Description,
        InsertValuesStatement.Description,
        InsertSelectStatement.Description,
        ExpressionInsertValue.Description,
        UpdateStatement.Description,
        SetExpressionsFieldValue.Description,
        DeleteStatement.Description,
        CreateTempTableStatement.Description,
        CreateIndexStatement.Description,
        DropStatement.Description,
        TruncateStatement.Description,
        VirtualTableParameter.Description,
        RegularFieldDescription.Description,
        IdentityFieldDescription.Description,
        ExpressionFieldDescription.Description,
        AssertFunctionExpression.Description,
        ByteSizeFunctionExpression.Description,
        ContainsFunctionExpression.Description,
        EndsWithFunctionExpression.Description,
        FirstNotNullFunctionExpression.Description,
        GetTypeFunctionExpression.Description,
        GuardedValueFunctionExpression.Description,
        IntPartFunctionExpression.Description,
        IsNullFunctionExpression.Description,
        RecordAutoNumberFunctionExpression.Description,
        ReplaceNullFunctionExpression.Description,
        RoundFunctionExpression.Description,
        StartsWithFunctionExpression.Description,
        StringLengthFunctionExpression.Description,
        SubstringFunctionExpression.Description,
        TruncFunctionExpression.Description,
        V8SubstringFunctionExpression.Description,
        ValueTypeFunctionExpression.Description,
        DateTimeConstructionFunctionExpression.Description,
        DateTimeFunctionExpression.Description,
        DateTimeToDateFunctionExpression.Description,
        DateTimeToInstantFunctionExpression.Description,
        DateTimeToInstantUtcFunctionExpression.Description,
        DateTimeToTimeFunctionExpression.Description,
        DateToDateTimeFunctionExpression.Description,
        DayOfWeekFunctionExpression.Description,
        DayOfYearFunctionExpression.Description,
        DbChangeTimeZoneFunctionExpression.Description,
        DbDayOfWeekFunctionExpression.Description,
        DurationIsNegativeFunctionExpression.Description,
        DurationIsPositiveFunctionExpression.Description,
        DurationIsZeroFunctionExpression.Description,
        InstantAddDurationFunctionExpression.Description,
        InstantToDateTimeFunctionExpression.Description,
        InstantToDateTimeUtcFunctionExpression.Description,
        WithDayOfWeekFunctionExpression.Description
    ) + listOf(
        DateTimeAddFunctionExpression,
        DateTimeDiffFunctionExpression,
        DateTimePartChangeFunctionExpression,
        DateTimePartFunctionExpression,
        DateTimePeriodEndFunctionExpression,
        DateTimePeriodStartFunctionExpression,
        DurationAddFunctionExpression,
        DurationConvertFunctionExpression,
        DurationFromNumberFunctionExpression,
        DurationPartFunctionExpression
    ).flatMap { it.descriptions }
}
