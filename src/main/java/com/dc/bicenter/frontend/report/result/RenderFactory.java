/*
 * Maps a layout type and an output target to a new renderer: dynamic layouts get GridHtmlRender
 * and static layouts StaticGridHtmlRender, both for the html target only. Any combination without
 * a case throws a RuntimeException.
 */
package com.dc.bicenter.frontend.report.result;

import com.dc.bicenter.frontend.web.grid.GridHtmlRender;
import com.dc.bicenter.frontend.web.grid.StaticGridHtmlRender;

public class RenderFactory {
	public enum RenderType {
		mdxDyna, // dynamic grid layout
		mdxStatic// static grid layout
	}

	public enum Target {
		html
	}

	/**
	 * Builds a new renderer on every call; no instance is cached or shared.
	 */
	public static IResultRender getResultRender(RenderType renderType, Target target) {
		IResultRender rlt = null;
		switch (renderType) {
		case mdxDyna:
			rlt = dynamicRender(target);
			break;
		case mdxStatic:
			rlt = staticRender(target);
			break;

		default:
			throw new RuntimeException("尚未实现！");
		}
		return rlt;
	}

	private static IResultRender dynamicRender(Target target) {
		switch (target) {
		case html:
			return new GridHtmlRender();

		default:
			throw new RuntimeException("尚未实现！");

		}

	}

	private static IResultRender staticRender(Target target) {
		switch (target) {
		case html:
			return new StaticGridHtmlRender();

		default:
			throw new RuntimeException("尚未实现！");

		}

	}
}
