// 分页链接（带page、section属性，href="#"）转成报表请求
document.addEventListener('click', function(ev) {
	var a = ev.target.closest ? ev.target.closest('a') : null;
	if (!a)
		return;
	var page = a.getAttribute('page'), section = a.getAttribute('section');
	if (a.id == 'gotoPageBtn') {
		page = parseInt(document.getElementById('gotoPage').value, 10) - 1;
		if (isNaN(page) || page < 0)
			return;
		var tbl = document.querySelector('table[maxSectionIdx]');
		section = tbl ? tbl.getAttribute('maxSectionIdx') : '0';
	}
	if (page == null)
		return;
	ev.preventDefault();
	var url = location.href.replace(/&(page|section|refresh)=[^&]*/g, '');
	location.href = url + '&page=' + page + '&section=' + section;
});
