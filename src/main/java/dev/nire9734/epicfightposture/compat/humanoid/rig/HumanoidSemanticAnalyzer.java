/*
 * Turns a source rig snapshot into semantic joint candidates.
 */
package dev.nire9734.epicfightposture.compat.humanoid.rig;

@FunctionalInterface
public interface HumanoidSemanticAnalyzer {
    HumanoidSemanticAnalysis analyze(SourceRigSnapshot snapshot);
}
