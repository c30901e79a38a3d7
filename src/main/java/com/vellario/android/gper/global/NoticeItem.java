package com.vellario.android.gper.global;

/**
 * One notice or event entry. expanded sets its initial display, and hasLink decides what a tap
 * does in NoticeAdapter.
 */
class NoticeItem {
	int noticeId;						// 개별 메시지 Number(순번)
	String type;						// 메시지 타입
	String subject;						// 공지사항/이벤트 제목
	long regDate;						// 공지사항/이벤트 등록 날짜
	String url;							// 공지사항 url
	boolean isNew;						// 신규 여부
	boolean expanded;					// 확장 여부
	boolean hasLink;					// 링크 여부
}
