package app.cyveria;

import appeng.api.crafting.IPatternDetails;

/**
 * 本模组的直通样板：任务表里的这类 key 一律算本机的。
 */
public interface PassThroughPattern extends IPatternDetails {
}
