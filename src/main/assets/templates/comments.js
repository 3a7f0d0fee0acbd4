// A vote counts once: the page adds it at once and greys the buttons, the app sends it.
function rate(button, commentId, action) {
	var actions = button.parentNode;
	if (actions.className.indexOf('disabled') >= 0) return;
	app.setCommentRating(commentId, action);
	var count = button.getElementsByTagName('span')[0];
	count.innerHTML = parseInt(count.innerHTML) + 1;
	actions.className += ' disabled';
}
