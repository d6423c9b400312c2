; Church numerals: n applies f n times.
(define zero (lambda (f) (lambda (x) x)))
(define (succ n) (lambda (f) (lambda (x) (f ((n f) x)))))
(define (add m n) (lambda (f) (lambda (x) ((m f) ((n f) x)))))
(define (to-integer n) ((n (lambda (k) (+ k 1))) 0))
(define two (succ (succ zero)))
(to-integer zero)
(to-integer two)
(to-integer (add two (succ two)))
