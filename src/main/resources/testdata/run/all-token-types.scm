; one token of each kind
(define pair '(1 . "two"))
(list #t #f #\a #\space ... ->x - +5)
