package com.inet.report.formula.ast;

/**
 * SHELL
 */
public class RecordPhaseNode extends RecordPhase {
}
