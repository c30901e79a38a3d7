package com.vellario.android.gper.global;

/**
 * Plain holder of paging counters. offset starts at zero and the other fields are set by callers.
 */
class PagingState {

	int count;			// 조회 데이터 수
	int pageSize;		// 페이지 당 표시할 목록 수
	int offset = 0;		// 현재까지 조회한 데이터 수
	int page;			// 현재 표시한 페이지 수
	int total;			// 전체 페이지 수
	int from;			// 현재 화면에 표시할 목록 시작 인덱스
	int to;				// 현재 화면에 표시할 목록 끝 인덱스
}
