/*
 * Wraps a no-argument function so it can be stored as a course ware's author-changed callback.
 * Invoking it runs the wrapped function, drops its result and returns Unit.
 */
package com.talrara.heqia.courseware.fragments;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AuthorChangedAction extends Lambda implements Function0 {
	final Function0 setAuthor;

	AuthorChangedAction(Function0 setAuthor) {
		super(0);
		this.setAuthor = setAuthor;
	}

	@Override
	public Object invoke() {
		invoke_2();
		return Unit.INSTANCE;
	}

	public final void invoke_2() {
		this.setAuthor.invoke();
	}
}
